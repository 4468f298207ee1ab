package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo
import uc.j0_2

private class BillingManagerRetryOrder(
        private val purchaseInfo: PurchaseInfo,
        private val openFrom: String,
        private val dismissLoading: () -> Unit,
        private val verifyFinish: (PurchaseInfo) -> Unit
) : suspend j0_2.() -> Unit {
    /**
     * Loading is dismissed only after logPurchase returns, and before verifyFinish runs.
     */
    override suspend fun invoke(p1: j0_2) {
        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
        dismissLoading()
        verifyFinish(purchaseInfo)
    }
}
