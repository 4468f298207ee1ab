/*
 * Handles a failed restore by showing a failure toast, calling restoreFailed, and sending an
 * IAPVipServerRestore event with status end:restoreFailed.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.toast.ToastWrapper

internal class BillingManagerRestoreFailed(
        private val defaultLaunch: Boolean,
        private val enableToast: Boolean,
        private val activity: FragmentActivity,
        private val restoreFailed: (() -> Unit)?,
        private val openFrom: String
) : () -> Unit {
    override fun invoke() {
        // When defaultLaunch is true, no toast appears whatever enableToast says, but the callback
        // and the event still happen.
        if (!defaultLaunch) {
            if (enableToast) {
                ToastWrapper.showToast(
                        activity, R.string.str_failed_to_restore_purchase
                )
            }
        }
        restoreFailed?.invoke()
        IapInfo.sendEvent(
                "IAPVipServerRestore",
                mutableMapOf("from" to openFrom, "status" to "end:restoreFailed")
        )
    }
}
