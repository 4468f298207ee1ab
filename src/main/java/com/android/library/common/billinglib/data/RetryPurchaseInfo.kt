/*
 * Starts verification again for a purchase, or reports failure when there is nothing to verify.
 * Both branches launch on GlobalScope, so the work is not tied to any caller's lifecycle.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun retryPurchaseInfo(
    purchaseInfo: PurchaseInfo?,
    openFrom: String,
    dismissLoading: () -> Unit,
    verifyFinish: (PurchaseInfo) -> Unit,
    verifyFailed :() -> Unit
){
    if (purchaseInfo != null) {
        // The server verification runs on the IO dispatcher.
        GlobalScope.launch(Dispatchers.IO) {
            retryVerify(purchaseInfo, openFrom, dismissLoading, verifyFinish, verifyFailed)
        }
    } else {
        // A null purchase skips the server, and verifyFailed and then dismissLoading run on the
        // main dispatcher.
        GlobalScope.launch(Dispatchers.Main){
            failedThenDismiss(verifyFailed, dismissLoading)
        }
    }
}
