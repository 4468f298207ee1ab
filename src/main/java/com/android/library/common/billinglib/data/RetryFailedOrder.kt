/*
 * Looks up the stored purchase info for a failed order id through IapInfo and hands the callback's
 * value, which may be null, to retryPurchaseInfo.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

fun retryFailedOrder(
    orderId: String,
    openFrom: String,
    dismissLoading: () -> Unit,
    verifyFinish: (PurchaseInfo) -> Unit,
    verifyFailed: () -> Unit
) {
    IapInfo.getFailedOrderPurchaseInfo(orderId) {
        retryPurchaseInfo(it, openFrom, dismissLoading, verifyFinish, verifyFailed)
    }
}
