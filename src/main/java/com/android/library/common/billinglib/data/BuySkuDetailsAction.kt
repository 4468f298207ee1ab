/*
 * Starts the purchase of one product when invoked. It optionally shows a loading dialog, records a
 * step-one event, then hands off to BillingManager.purchaseProduct with a
 * PurchaseResultBlockCallback that dismisses the dialog and forwards verification results. When
 * iapGrade is set, a grade strategy is first fetched from the server on the IO dispatcher, and
 * only a valid strategy lets the purchase go ahead, back on the main thread. A null or invalid
 * strategy instead sends a step-three failure event and reports GRADEREQUESTFAIL. Without a grade,
 * the purchase starts directly on the calling thread.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BuySkuDetailsAction(
    private val showLoading: Boolean,
    private val activity: FragmentActivity,
    private val iapGrade: IapGrade?,
    private val skuId: String,
    private val openFrom: String,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val verifyFailed: (PurchaseInfo) -> Unit,
    private val purchaseFailed: ((code: Int) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val loading: IapLoadingDialog? = if (showLoading) {
            IapLoadingDialog(activity).also {
                it.show()
            }
        } else null
        // This one dismiss lambda goes to both callback paths. The isShowing check skips a dialog
        // that is already closed, and the trailing Unit gives the lambda the type () -> Unit.
        val dismiss = {
            loading?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            Unit
        }
        // The key is computed once, before any asynchronous work, so the grade path and the direct
        // path both use the same value.
        val purchaseKey = BillingManager.run { activity.key() }
        IapInfo.sendEvent(
            "IapPurchaseStep1",
            mutableMapOf(
                "productId" to skuId,
                "time" to System.currentTimeMillis().toString(),
                "from" to openFrom
            )
        )
        if (iapGrade != null) {
            // Only the strategy request runs off the main thread; every step that touches the
            // activity or billing is switched back to Main.
            GlobalScope.launch(Dispatchers.IO) {
                val strategy = BillingServerManager.instance.requestIapGradeStrategy(
                    iapGrade = iapGrade,
                    from = openFrom
                )
                strategy?.let {
                    if (it.isValid()) {
                        withContext(Dispatchers.Main) {
                            BillingManager.purchaseProduct(
                                key = purchaseKey,
                                productId = skuId,
                                activity = activity,
                                iapGradeStrategy = it,
                                resultBlock = PurchaseResultBlockCallback(
                                    purchaseFailed = purchaseFailed,
                                    dismissLoading = dismiss,
                                    openFrom = openFrom,
                                    verifyFinish = verifyFinish,
                                    skuId = skuId,
                                    verifyFailed = verifyFailed
                                )
                            )
                        }
                        // Leaving the coroutine here means the failure block below runs only when
                        // the strategy is null or invalid.
                        return@launch
                    }
                }
                withContext(Dispatchers.Main) {
                    IapInfo.sendEvent(
                        "IapPurchaseStep3",
                        mutableMapOf(
                            "productId" to skuId,
                            "time" to System.currentTimeMillis().toString(),
                            "purchaseFailed" to "strategy is null or invalid",
                            "from" to openFrom
                        )
                    )
                    // GRADEREQUESTFAIL marks a null or invalid grade strategy, which is separate from
                    // SETUPFAILED for setup failure.
                    purchaseFailed?.invoke(BillingManager.GRADEREQUESTFAIL)
                    // The log message ends differently for a null strategy and for one that is
                    // present but invalid; in the invalid case it includes the strategy value.
                    IapInfo.logger.info(
                        "订阅升级降级服务器请求token和策略requestIapGradeStrategy失败, ${
                            strategy?.let {
                                "返回strategy值无效:$it"
                            } ?: "返回strategy为空"
                        }"
                    )
                }
            }
            // Returning here skips the direct purchase, because the grade path's result arrives
            // later from the coroutine.
            return
        }
        BillingManager.purchaseProduct(
            key = purchaseKey,
            productId = skuId,
            activity = activity,
            iapGradeStrategy = null,
            resultBlock = PurchaseResultBlockCallback(
                purchaseFailed = purchaseFailed,
                dismissLoading = dismiss,
                openFrom = openFrom,
                verifyFinish = verifyFinish,
                skuId = skuId,
                verifyFailed = verifyFailed
            )
        )
    }
}
