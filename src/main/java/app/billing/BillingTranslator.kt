package app.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.library.common.billinglib.ProductInfo

/** Plain maps of what the store gives, for Dart. */
object BillingTranslator {
    fun fromBillingResult(billingResult: BillingResult): Map<String, Any?> =
        mapOf("responseCode" to billingResult.responseCode, "debugMessage" to billingResult.debugMessage)

    fun fromProducts(productInfos: List<ProductInfo>?): List<Map<String, Any?>> =
        productInfos.orEmpty().mapNotNull { it.productDetails.toMap() ?: it.skuDetails?.toMap() }

    fun fromProductDetailsList(productDetailsList: List<ProductDetails>?): List<Map<String, Any?>> =
        productDetailsList.orEmpty().mapNotNull { it.toMap() }
}

fun ProductDetails?.toMap(): Map<String, Any?>? = this?.let { details ->
    mapOf(
        "productId" to details.productId,
        "productType" to details.productType,
        "title" to details.title,
        "name" to details.name,
        "description" to details.description,
        "oneTimePurchaseOfferDetails" to details.oneTimePurchaseOfferDetails?.let {
            mapOf("formattedPrice" to it.formattedPrice, "priceAmountMicros" to it.priceAmountMicros, "priceCurrencyCode" to it.priceCurrencyCode)
        },
        "subscriptionOfferDetails" to details.subscriptionOfferDetails?.map { offer ->
            mapOf("offerToken" to offer.offerToken, "pricingPhases" to offer.pricingPhases.pricingPhaseList.map {
                mapOf("formattedPrice" to it.formattedPrice, "priceAmountMicros" to it.priceAmountMicros,
                    "priceCurrencyCode" to it.priceCurrencyCode, "billingPeriod" to it.billingPeriod)
            })
        },
    )
}

fun SkuDetails.toMap(): Map<String, Any?> = mapOf(
    "sku" to sku, "type" to type, "price" to price, "priceAmountMicros" to priceAmountMicros,
    "priceCurrencyCode" to priceCurrencyCode, "title" to title, "description" to description,
)

fun Purchase.toMap(): Map<String, Any?> = mapOf(
    "orderId" to orderId, "products" to products, "purchaseToken" to purchaseToken, "purchaseState" to purchaseState,
    "purchaseTime" to purchaseTime, "quantity" to quantity, "isAcknowledged" to isAcknowledged, "originalJson" to originalJson,
)
