/*
 * Asks the server to verify a purchase and then switches to the main dispatcher, either to finish
 * the order through BillingManagerRetryOrder or to report failure.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun retryVerify(
    purchaseInfo: PurchaseInfo,
    openFrom:String,
    dismissLoading: () -> Unit,
    verifyFinish: (PurchaseInfo) -> Unit,
    verifyFailed :() -> Unit
){
    val verifyRes = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, openFrom)
    if (verifyRes) {
        withContext(Dispatchers.Main){
            // The retry order is invoked with the main-context coroutine scope; it gets
            // dismissLoading and verifyFinish but not verifyFailed.
            BillingManagerRetryOrder(purchaseInfo, openFrom, dismissLoading, verifyFinish).invoke(this)
        }
    } else {
        withContext(Dispatchers.Main){
            verifyFailedThenDismiss(verifyFailed, dismissLoading)
        }
    }
}
