/*
 * Uses the same order as failedThenDismiss: verifyFailed runs before dismissLoading.
 */
package com.android.library.common.billinglib.data

inline fun verifyFailedThenDismiss(crossinline verifyFailed :() -> Unit, crossinline dismissLoading: () -> Unit){
    verifyFailed()
    dismissLoading()
}
