/*
 * Runs a delayed automatic purchase restore as a suspend function object. After one second it
 * switches to the main thread, stamps BillingManager.restoreTime and calls BillingManager.restore
 * with the given source. The success and failure callbacks do the same thing: they clear the
 * lifecycle callback's autoRestoring flag and set everRestoreWhenLaunch.
 */
package com.android.library.common.billinglib.data

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AutoRestore(
    private val from: String,
    private val activity: Context,
    private val callback: BillingManager.LifecycleCallback
) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(1000L)
        return withContext(Dispatchers.Main) {
            IapInfo.logger.info("界面触发自动恢复:${from}")
            BillingManager.restoreTime = System.currentTimeMillis()
            // The stored Context must really be a FragmentActivity, or this cast throws
            // ClassCastException.
            BillingManager.restore(
                activity as FragmentActivity,
                true,
                from,
                iapRestoreFinishCallback = {
                    callback.autoRestoring = false
                    callback.everRestoreWhenLaunch = true
                },
                autoRestoreFail = {
                    callback.autoRestoring = false
                    callback.everRestoreWhenLaunch = true
                })
        }
    }
}
