/*
 * Records the end of a server order verification. The purchase is logged through the billing
 * client only on success, while the info log line and the IAPVipServerRestore event are written
 * every time.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

internal inline fun verifyPurchaseLog(res: Boolean, purchaseInfo: PurchaseInfo, openFrom: String?){
    if (res) {
        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
    }
    // The event's status field embeds res, giving end:cmVerify:true or end:cmVerify:false.
    val outcome = if (res) "成功" else "失败"
    IapInfo.logger.info("结束服务器消耗类商品订单校验：$outcome ${purchaseInfo.productId}")
    IapInfo.sendEvent(
        "IAPVipServerRestore",
        mutableMapOf(
            "from" to openFrom, "orderId" to purchaseInfo.orderId,
            "productId" to purchaseInfo.productId, "status" to "end:cmVerify:$res"
        )
    )
}
