/*
 * Retries verification of purchases cached in BillingManager.cachedPurchaseInfoList, one at a
 * time. Every entry is removed from the shared list after its single verification attempt. On the
 * main thread, verified purchases are logged through the billing client. Both outcomes send an
 * "IapPurchaseStep3" event and a log line.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CachedPurchaseResume : suspend () -> Unit {
    override suspend fun invoke() {
        // Iterates over a snapshot because the loop removes entries from BillingManager's list.
        // Removing from the list being iterated would throw ConcurrentModificationException.
        val cachedPurchaseInfoList = ArrayList<PurchaseInfo>()
        cachedPurchaseInfoList.addAll(BillingManager.cachedPurchaseInfoList)
        for (purchaseInfo in cachedPurchaseInfoList) {
            val verifyResult = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, "cachePurchaseResume")
            // The entry is removed whether or not verification succeeded, so a failed purchase is
            // not retried by later passes unless it is cached again.
            BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)
            // The event maps differ in one key: "verifyFinish" marks success and "verifyFailed"
            // marks failure. Only the success path calls logPurchase.
            if (verifyResult) {
                withContext(Dispatchers.Main) {
                    BillingManager.mBillingClient.logPurchase(purchaseInfo, "cachePurchaseResume")
                    IapInfo.sendEvent(
                        "IapPurchaseStep3",
                        mapOf(
                            "productId" to purchaseInfo.productId,
                            "time" to System.currentTimeMillis().toString(),
                            "verifyFinish" to "cachePurchaseResume",
                            "from" to "cachePurchaseResume"
                        )
                    )
                    IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                }
            } else {
                withContext(Dispatchers.Main) {
                    IapInfo.sendEvent(
                        "IapPurchaseStep3",
                        mapOf(
                            "productId" to purchaseInfo.productId,
                            "time" to System.currentTimeMillis().toString(),
                            "verifyFailed" to "cachePurchaseResume",
                            "from" to "cachePurchaseResume"
                        )
                    )
                    IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                }
            }
        }
    }
}
