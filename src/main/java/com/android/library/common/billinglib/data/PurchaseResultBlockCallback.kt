/*
 * Handles the outcome of one product's purchase flow. A completed purchase stays in
 * BillingManager.cachedPurchaseInfoList while the server verifies it on an IO coroutine, and it is
 * removed whatever the result. The callbacks, the event and the loading dismissal then run on the
 * main thread. Any other outcome sends an event and calls purchaseFailed with the response code: a
 * user cancel, a null purchase info or an unpurchased state.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PurchaseResultBlockCallback(
    private val purchaseFailed: ((responseCode: Int) -> Unit)?,
    private val dismissLoading: () -> Unit,
    private val openFrom: String,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val skuId: String,
    private val verifyFailed: (PurchaseInfo) -> Unit
) : Function3<BillingResult?, Purchase?, PurchaseInfo?, Unit> {
    override fun invoke(
        billingResult: BillingResult?,
        purchase: Purchase?,
        purchaseInfo: PurchaseInfo?
    ) {
        if (purchaseInfo != null && BillingUtil.isPurchased(purchaseInfo.purchase)) {
            // contains uses PurchaseInfo equality, so the same purchase is not listed twice. While
            // an entry stays listed, onActivityDestroyed saves it as a failed order.
            if (!BillingManager.cachedPurchaseInfoList.contains(purchaseInfo)) {
                BillingManager.cachedPurchaseInfoList.add(purchaseInfo)
            }
            GlobalScope.launch(Dispatchers.IO) {
                val verified = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, openFrom)
                // The purchase is removed before either branch, so a failed verification is not
                // saved at destroy time either.
                BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)
                // On success, the purchase is logged and the dialog closed before verifyFinish
                // runs. On failure, verifyFailed runs before the dialog closes.
                if (verified) {
                    withContext(Dispatchers.Main) {
                        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
                        //关闭loading弹框
                        dismissLoading.invoke()

                        IapInfo.sendEvent(
                            event = "IapPurchaseStep3", eventMap = mapOf(
                                "productId" to skuId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFinish" to "verifyFinish",
                                "from" to openFrom
                            )
                        )
                        verifyFinish.invoke(purchaseInfo)
                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        IapInfo.sendEvent(
                            event = "IapPurchaseStep3", eventMap = mapOf<String, String>(
                                "productId" to skuId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFailed" to "verifyFailed",
                                "from" to openFrom
                            )
                        )
                        verifyFailed.invoke(purchaseInfo)
                        //关闭loading弹框
                        dismissLoading.invoke()

                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                    }
                }
            }
        } else {
            //关闭loading弹框并告知购买失败
            IapInfo.sendEvent(
                event = "IapPurchaseStep3", eventMap = mapOf(
                    "productId" to skuId,
                    "time" to System.currentTimeMillis().toString(),
                    "purchaseFailed" to if (billingResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        "USER_CANCELED"
                    } else if (purchaseInfo == null) {
                        "purchaseInfo is null"
                    } else {
                        "purchaseState is isPurchased false"
                    },
                    "from" to openFrom
                )
            )
            // UNKNOW stands in when billingResult is null. A cancelled purchase also lands here,
            // with USER_CANCELED as its code.
            purchaseFailed?.invoke(billingResult?.responseCode ?: BillingManager.UNKNOW)
            // The reason in the event checks USER_CANCELED first, so a cancel reads USER_CANCELED
            // even when purchaseInfo is null. Every failure closes the dialog after
            // purchaseFailed.
            dismissLoading.invoke()
        }

    }
}
