/*
 * Starts a restore of subscription purchases by deriving a key from the activity and asking
 * BillingManager to query purchased subscriptions. A BillingManagerRestoreSuccess callback
 * receives the result and carries that key along with all the restore options.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.PurchaseInfo

internal class BillingManagerRestore(
        private val activity: FragmentActivity, private val restoreSuccess: ((List<PurchaseInfo>) -> Unit)?,
        private val openFrom: String, private val noProductRestore: (() -> Unit)?, private val defaultLaunch: Boolean,
        private val enableToast: Boolean
) : () -> Unit {
    override fun invoke() {
        // The same key goes to the callback, which uses it to drop this request's entry from
        // purchaseQueryFinishBlockMap once results arrive.
        val key = BillingManager.run { activity.key() }
        BillingManager.queryPurchasedSubsProduct(
                key,
                BillingManagerRestoreSuccess(
                        key,
                        restoreSuccess,
                        openFrom,
                        noProductRestore,
                        defaultLaunch,
                        enableToast,
                        activity
                )
        )
    }
}
