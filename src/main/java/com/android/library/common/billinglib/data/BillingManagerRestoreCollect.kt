/*
 * Runs as a coroutine body after the purchase query returns, verifying each purchase that
 * BillingUtil reports as purchased with the server on the IO dispatcher. Verification happens one
 * purchase at a time, because each withContext suspends until BillingManagerRestoreVerify
 * finishes. Those blocks append accepted purchases to successPurchaseInfos. Afterwards
 * restoreSuccess or noProductRestore is called, and an IAPVipServerRestore event is sent.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class BillingManagerRestoreCollect(
        private val purchaseList: List<PurchaseInfo>,
        private val restoreSuccess: ((List<PurchaseInfo>) -> Unit)?,
        private val openFrom: String,
        private val noProductRestore: (() -> Unit)?,
        private val defaultLaunch: Boolean,
        private val enableToast: Boolean,
        private val activity: FragmentActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Filled by BillingManagerRestoreVerify. Because each call completes before the next
        // starts, no two blocks append at once.
        val successPurchaseInfos = mutableListOf<PurchaseInfo>()
        purchaseList.forEach { purchaseInfo ->
            if (BillingUtil.isPurchased(purchaseInfo.purchase)) {
                withContext(
                        Dispatchers.IO,
                        BillingManagerRestoreVerify(
                                purchaseInfo,
                                openFrom,
                                successPurchaseInfos,
                                defaultLaunch,
                                enableToast,
                                activity
                        )
                )
            }
        }
        val map = mutableMapOf<String, String>()
        if (successPurchaseInfos.isNotEmpty()) {
            // Runs on the launching coroutine's dispatcher, which for the GlobalScope launch is
            // Dispatchers.Default, not the main thread.
            restoreSuccess?.invoke(successPurchaseInfos)
            map["from"] = openFrom
            map["status"] = "end:restoreSuccess"
            // Keys follow list position, so two verified purchases give productId0 and productId1.
            successPurchaseInfos.forEachIndexed { index, purchaseInfo ->
                map["productId${index}"] = purchaseInfo.productId
            }

        } else {
            // Also reached for an empty or null purchase list. This event carries only status,
            // without from.
            noProductRestore?.invoke()
            map["status"] = "end:noProductRestore"
        }
        IapInfo.sendEvent("IAPVipServerRestore", map)
    }

}
