/*
 * A no-op setup callback, for when nothing should run after setup.
 */
package com.android.library.common.billinglib.data

internal object EmptySetupBlock : () -> Unit {
    override fun invoke() {}
}
