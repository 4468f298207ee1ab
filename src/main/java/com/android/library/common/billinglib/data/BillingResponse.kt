/*
 * Turns the restore and verify responses into the shared IapResult, always setting
 * forceSyncUserInfo to true and replacing a null expireTime, productId or purchaseTime with 0, an
 * empty string or 0L.
 */
package com.android.library.common.billinglib.data

fun IapOrderRestoreResponse.toIapSyncUserInfoResponse():IapResult{
    return IapResult(
        vip = this.vip,
        expireTime = this.expireTime ?: 0,
        forceSyncUserInfo = true,
        productId = this.productId ?: "",
        purchaseTime = this.purchaseTime ?: 0L
    )
}

fun IapVerifyOrderResponse.toIapSyncUserInfoResponse():IapResult{
    return IapResult(
        vip = this.vip,
        expireTime = this.expireTime ?: 0,
        forceSyncUserInfo = true,
        productId = this.productId ?: "",
        purchaseTime = this.purchaseTime ?: 0L
    )
}
