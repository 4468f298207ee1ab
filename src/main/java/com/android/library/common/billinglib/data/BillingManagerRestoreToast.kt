/*
 * Coroutine body that shows a restore toast, using the success text when success is true and the
 * failure text otherwise. BillingManagerRestoreVerify runs it on Dispatchers.Main, so the toast is
 * shown from the main thread.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.toast.ToastWrapper
import kotlinx.coroutines.CoroutineScope

internal class BillingManagerRestoreToast(
        private val activity: FragmentActivity,
        private val success: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ToastWrapper.showToast(
                activity, if (success) R.string.str_success_to_restore_purchase
                else R.string.str_failed_to_restore_purchase
        )

    }
}
