/*
 * Runs the failure callback first and then the loading-dismiss callback, inlined at the call site.
 */
package com.android.library.common.billinglib.data

inline fun failedThenDismiss(crossinline verifyFailed :() -> Unit, crossinline dismissLoading: () -> Unit){
    verifyFailed()
    dismissLoading()
}
