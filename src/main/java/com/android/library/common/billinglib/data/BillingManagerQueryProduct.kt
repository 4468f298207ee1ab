/*
 * Provides two product-query actions for BillingManager. One registers a result callback under the
 * activity's key, then answers from the cached product map if it has entries or asks the billing
 * client to sync. The other reports failure by passing null.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.ProductInfo

internal class BillingManagerQueryProduct(
    private val activity: FragmentActivity,
    private val callback: (List<ProductInfo>?) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        IapInfo.logger.debug("开始查询商品信息")
        val key = BillingManager.run { activity.key() }
        // The callback is registered before the cache check, so the entry exists even when the
        // cache answers.
        BillingManager.productDetailsQueryFinishBlockMap[key] = callback
        if (BillingManager.productInfoMap.isNotEmpty()) {
            IapInfo.logger.debug("结束查询商品信息,商品数量:${BillingManager.productInfoMap.values.size}:读取已缓存商品信息")
            callback.invoke(
                BillingManager.productInfoMap.values.toList()
            )
            return
        }
        BillingManager.mBillingClient.syncProductInfo()
    }
}

internal class BillingManagerQueryProductFailed(private val callback: (List<ProductInfo>?) -> Unit) :
        () -> Unit {
    override fun invoke() {
        callback(null)
    }
}
