/*
 * Receives the purchase query result and hands it to a BillingManagerRestoreCollect coroutine.
 * Before that, it marks that a restore has run and removes this request's entry from
 * purchaseQueryFinishBlockMap by key.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope

internal class BillingManagerRestoreSuccess(
        private val key: String,
        private val restoreSuccess: ((List<PurchaseInfo>) -> Unit)?,
        private val openFrom: String,
        private val noProductRestore: (() -> Unit)?,
        private val defaultLaunch: Boolean,
        private val enableToast: Boolean,
        private val activity: FragmentActivity,
) : (List<PurchaseInfo>?) -> Unit {
    override fun invoke(purchases: List<PurchaseInfo>?) {
        BillingManager.lifecycleCallback.everRestoreWhenLaunch = true
        BillingManager.purchaseQueryFinishBlockMap.remove(key)
        // A null result is treated as an empty list, which leads to the noProductRestore branch.
        val purchaseList = purchases ?: mutableListOf()
        // GlobalScope ties this work to no lifecycle, so verification keeps running after the
        // activity finishes, and the activity stays referenced for toasts.
        GlobalScope.launch(
                block = BillingManagerRestoreCollect(
                        purchaseList = purchaseList,
                        restoreSuccess = restoreSuccess,
                        openFrom = openFrom,
                        noProductRestore = noProductRestore,
                        defaultLaunch = defaultLaunch,
                        enableToast = enableToast,
                        activity = activity
                )
        )
    }
}
