/*
 * Extension functions flatten billing data objects into string-keyed maps that the method channel
 * bridges can send to Dart.
 */
package app.billing

import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.data.IapResult

fun PurchaseInfo.toMap(): Map<String, Any?> {
    // Nested purchase and product details are converted too. Product details come from skuDetails
    // when it is present, and otherwise from productDetails.
    return mapOf(
        "orderId" to this.orderId,
        "productId" to this.productId,
        "price" to this.price,
        "productNum" to this.productNum,
        "currency" to this.currency,
        "ifBuyOut" to this.ifBuyOut,
        "purchaseTime" to this.purchaseTime,
        "purchaseToken" to this.purchaseToken,
        "token" to this.token,
        "revenue" to this.revenue,
        "quantity" to this.quantity,
        "purchase" to this.purchase.toMap(),
        "productDetails" to (if (productDetails.skuDetails != null) productDetails.skuDetails.toMap()
        else productDetails.productDetails.toMap())
    )
}

fun List<PurchaseInfo>.toMapList(): List<Map<String, Any?>> = this.map { it.toMap() }

/**
 * A null expiry becomes 0 and a null product id becomes an empty string. isVip is published under
 * the key isSuccess.
 */
fun IapResult.toResultMap(): MutableMap<String, Any> {
    return mutableMapOf(
        "isSuccess" to isVip,
        "expire_time" to (expireTime ?: 0L),
        "hasVipRecord" to hasVipRecord,
        "productId" to (productId ?: "")
    )
}
