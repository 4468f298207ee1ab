/*
 * Retries billing initialisation for one user by calling initBillingUser on the main thread after
 * a six-second delay.
 */
package com.android.library.common.billinglib.data

import android.content.Context
import com.android.library.common.billinglib.IapInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InitBillingRetry(
    private val context: Context,
    private val userId: String
) : () -> Unit {
    override fun invoke() {
        IapInfo.logger.debug("初始化失败 延迟6秒重试")
        // GlobalScope ties the retry to no lifecycle. Each invoke starts another independent
        // delayed attempt.
        GlobalScope.launch {
            delay(6000L)
            withContext(Dispatchers.Main) { initBillingUser(context, userId) }
        }
    }
}
