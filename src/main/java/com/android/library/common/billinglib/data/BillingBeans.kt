/*
 * Data shapes for billing server requests and responses and for stored subscription state; Gson
 * maps them to JSON by field name, with SerializedName where the stored key differs.
 */
package com.android.library.common.billinglib.data

import com.google.gson.annotations.SerializedName

/** The user's subscription state as the billing server tells it. */
data class IapResult(
    val vip: Boolean = false,
    val expireTime: Long? = null,
    val forceSyncUserInfo: Boolean = false,
    val productId: String? = null,
    val purchaseTime: Long? = null,
    val hasVipRecord: Boolean = false,
) {
    val isVip: Boolean get() = vip
}

/** The older stored form of the subscription state. */
class LocalVipStateData {
    /**
     * The JSON keys are isUserServerMode and isVip, while the Kotlin properties drop the is
     * prefix.
     */
    @SerializedName("isUserServerMode") var userServerMode = false
    @SerializedName("isVip") var vip = false
    var expireTime: Long = 0
    var productId: String = ""
}

enum class IapGrade { UPGRADE, DOWNGRADE }

/** How the server says a subscription changes: the purchase it replaces and the replacement mode. */
class IapGradeStrategy(val oldPurchaseToken: String? = null, val replacementMode: Int = 0) {
    /**
     * Valid only with a non-empty old token and a positive replacement mode; the defaults, a null
     * token and mode 0, are never valid.
     */
    fun isValid(): Boolean = !oldPurchaseToken.isNullOrEmpty() && replacementMode > 0
    /**
     * Leaves out the purchase token.
     */
    override fun toString() = "IapGradeStrategy(replacementMode=$replacementMode)"
}

/**
 * Holds a subset of PurchaseInfo's fields with the same names and types.
 */
class AndroidVerifyOrderData {
    var orderId: String = ""
    var currency: String = ""
    var purchaseTime: Long = 0
    var firebaseid: String? = null
    var price: String = ""
    var ifBuyOut: Boolean = false
    var productId: String = ""
    var token: String = ""
    var purchaseToken: String = ""
    var productNum: Int = 0
    var quantity: Int = 0
    var revenue: Double = 0.0
}

/**
 * Either platform part may be null, and Gson by default omits null fields from the JSON it writes.
 */
class IapVerifyOrderRequest(val android: AndroidVerifyOrderData?, val ios: Any?)

class AndroidRestoreData {
    var orderId: String = ""
    var purchaseToken: String = ""
    var uid: String = ""
    var productId: String = ""
}

class IapOrderRestoreRequest(val android: AndroidRestoreData)

class IapSyncUserInfoRequest {
    var deviceInfo: String = ""
    var systemInfo: String = ""
    var uid: String = ""
}

class IapUploadFailedOrderRequest {
    var orderId: String = ""
    var productId: String = ""
    var localVerificationData: String = ""
    var serverVerificationData: String = ""
    var uid: String = ""
}

class IapOrderCompleteRequest {
    var orderId: String = ""
}

class IapVerifyOrderResponse(
    val vip: Boolean = false,
    val expireTime: Long? = null,
    val productId: String? = null,
    val purchaseTime: Long? = null,
    val validOrder: Boolean = false,
)

class IapOrderRestoreResponse(
    val vip: Boolean = false,
    val expireTime: Long? = null,
    val productId: String? = null,
    val purchaseTime: Long? = null,
    val validOrder: Boolean = false,
    val validOrderType: Int? = null,
)

/**
 * Has no fields, so any response body maps to an empty object.
 */
class IapOrderCompleteResponse
