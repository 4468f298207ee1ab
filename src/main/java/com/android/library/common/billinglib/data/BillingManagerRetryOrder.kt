/*
 * Coroutine body that logs a purchase with its source through BillingManager.mBillingClient. It
 * then dismisses the loading indicator and passes the purchase to verifyFinish, in that order.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.CoroutineScope

internal class BillingManagerRetryOrder(
        private val purchaseInfo: PurchaseInfo,
        private val openFrom: String,
        private val dismissLoading: () -> Unit,
        private val verifyFinish: (PurchaseInfo) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
        dismissLoading()
        verifyFinish(purchaseInfo)
    }
}
