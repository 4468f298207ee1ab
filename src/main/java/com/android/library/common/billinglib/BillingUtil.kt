package com.android.library.common.billinglib

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.data.BillingManager

object BillingUtil {
    private const val PLAY_STORE = "com.android.vending"

    /** Whether the product is configured as an in-app (consumable) product. */
    fun isInappCmType(skuInfoList: List<SkuInfo>?, productId: String): Boolean =
        skuInfoList?.any { it.skuId == productId && it.skuType == BillingClient.ProductType.INAPP } == true

    fun isPurchased(purchase: Purchase): Boolean = purchase.purchaseState == Purchase.PurchaseState.PURCHASED

    fun getProductId(purchase: Purchase): String = purchase.products.firstOrNull() ?: ""

    /** Whether product details are already cached here. */
    fun shouldUseLocalCache(): Boolean = BillingManager.productInfoMap.isNotEmpty()

    /** Whether the app was installed from Google Play. */
    @Suppress("DEPRECATION")
    fun isWhiteGoogleChannel(): Boolean =
        IapInfo.context.packageManager.getInstallerPackageName(IapInfo.packageName) == PLAY_STORE

    /** Whether Google's store answered the connection. */
    fun isWhiteGoogleResponse(): Boolean = Billing.instance.isReady()

    /** Whether the Play Store app is on the device. */
    fun isInnerAppAvailable(): Boolean =
        runCatching { IapInfo.context.packageManager.getPackageInfo(PLAY_STORE, 0) }.isSuccess
}
