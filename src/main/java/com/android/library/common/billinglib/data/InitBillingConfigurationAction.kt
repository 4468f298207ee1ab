/*
 * When invoked, asks BillingManager's lifecycle callback to run autoRestore for the context,
 * tagged "configuration" as the trigger.
 */
package com.android.library.common.billinglib.data

import android.content.Context

internal class InitBillingConfigurationAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        BillingManager.lifecycleCallback.autoRestore(
            context, "configuration"
        )
    }
}
