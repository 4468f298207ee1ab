/*
 * Clears the in-progress flag, then either retries with retryCnt + 1 on a null result or marks the
 * report as done.
 */
package com.android.library.common.billinglib.data

internal inline fun Any.userReportCallback(userId:String, retryCnt:Int, result:IapResult?){
    BillingManager.userReportDoing = false
    if (result == null) {
        BillingManager.userReport(userId, retryCnt + 1)
    } else {
        BillingManager.userReportDone = true
    }
}
