/*
 * Wraps a store Purchase and its product, copying order id, product id, quantity, time and token
 * into public mutable fields; the extensions below turn it into JSON and back through GsonUtil.
 */
package com.android.library.common.billinglib

import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.gson.GsonUtil

/** A store purchase with what the billing server needs to verify it. */
class PurchaseInfo(
    @JvmField val purchase: Purchase,
    @JvmField val productDetails: ProductInfo,
) {
    /**
     * A purchase with no order id gets an empty string.
     */
    @JvmField var orderId: String = purchase.orderId ?: ""
    @JvmField var productId: String = productDetails.productId
    @JvmField var price: String = ""
    @JvmField var productNum: Int = purchase.quantity
    @JvmField var currency: String = ""
    @JvmField var ifBuyOut: Boolean = false
    @JvmField var purchaseTime: Long = purchase.purchaseTime
    @JvmField var purchaseToken: String = purchase.purchaseToken
    /**
     * token and purchaseToken start with the same value.
     */
    @JvmField var token: String = purchase.purchaseToken
    @JvmField var revenue: Double = 0.0
    @JvmField var quantity: Int = purchase.quantity
    @JvmField var idfa: String? = null
    @JvmField var firebaseid: String? = null
    @JvmField var afid: String? = null

    /**
     * Equality needs a matching order id and token, while the hash uses only the token, so equal
     * objects always hash alike.
     */
    override fun equals(other: Any?) = other is PurchaseInfo && other.orderId == orderId && other.purchaseToken == purchaseToken
    override fun hashCode() = purchaseToken.hashCode()
    override fun toString() = "PurchaseInfo(orderId=$orderId, productId=$productId, price=$price $currency)"
}

fun PurchaseInfo.toJsonString(): String = GsonUtil.toJsonString(this)

fun String.toPurchaseInfo(): PurchaseInfo? = GsonUtil.parseObject(this, PurchaseInfo::class.java)
