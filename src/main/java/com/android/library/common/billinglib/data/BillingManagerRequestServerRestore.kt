/*
 * Callback that ignores its success flag and always returns null.
 */
package com.android.library.common.billinglib.data

internal object BillingManagerRequestServerRestore : (Boolean) -> Nothing? {
    override fun invoke(success: Boolean): Nothing? {
        return null
    }
}
