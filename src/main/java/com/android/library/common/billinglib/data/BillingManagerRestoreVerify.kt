/*
 * Verifies one purchase with the server and adds it to the shared successPurchaseInfos list when
 * accepted. It then may show a toast for this purchase.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class BillingManagerRestoreVerify(
        private val purchaseInfo: PurchaseInfo,
        private val openFrom: String,
        private val successPurchaseInfos: MutableList<PurchaseInfo>,
        private val defaultLaunch: Boolean,
        private val enableToast: Boolean,
        private val activity: FragmentActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = BillingManager.verifyPurchaseInfoByService(purchaseInfo, openFrom)
        if (result) {
            // The list belongs to BillingManagerRestoreCollect, which reads it only after every
            // purchase has been processed.
            successPurchaseInfos.add(purchaseInfo)
        }
        // A toast appears only when defaultLaunch is false, BillingUtil.isInappCmType does not
        // match the product, and enableToast is true.
        if (defaultLaunch) return
        if (BillingUtil.isInappCmType(BillingManager.skuInfoList, purchaseInfo.productId)) return
        if (!enableToast) return
        withContext(Dispatchers.Main, BillingManagerRestoreToast(activity, result))
    }
}
