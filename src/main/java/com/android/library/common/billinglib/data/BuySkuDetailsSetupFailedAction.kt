/*
 * Reports a purchase that could not start because billing client setup failed. It sends a
 * step-three event that carries BillingManager.clientSetupFailedBlockReason, passes SETUPFAILED to
 * the optional purchaseFailed callback, and then logs that the purchase of skuId has ended.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo

internal class BuySkuDetailsSetupFailedAction(
    private val purchaseFailed: ((code: Int) -> Unit)?,
    private val skuId: String,
    private val openFrom: String
) : () -> Unit {
    override fun invoke() {
        IapInfo.sendEvent(
            "IapPurchaseStep3", mutableMapOf(
                "productId" to skuId,
                "time" to System.currentTimeMillis().toString(),
                "purchaseFailed" to "setupFailedBlock",
                "actReason" to BillingManager.clientSetupFailedBlockReason,
                "from" to openFrom
            )
        )
        // SETUPFAILED tells callers that billing client setup failed, as opposed to GRADEREQUESTFAIL
        // for a bad grade strategy.
        purchaseFailed?.invoke(BillingManager.SETUPFAILED)
        IapInfo.logger.info(
            "结束购买商品 $skuId"
        )
    }
}
