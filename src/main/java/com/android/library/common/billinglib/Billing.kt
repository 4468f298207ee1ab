package com.android.library.common.billinglib

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.library.common.billinglib.data.IapGradeStrategy
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The one wrapper over the Play Billing client: connection, products, purchases. */
class Billing private constructor() : PurchasesUpdatedListener {
    @JvmField
    var isDebug = false
    private var client: BillingClient? = null
    private val callbacks = CopyOnWriteArrayList<BillingCallback>()
    private val skuList = CopyOnWriteArrayList<SkuInfo>()
    private val productDetails = ConcurrentHashMap<String, ProductDetails>()
    private val sendService = SendService()
    var currentFirebaseId: String? = null
        private set
    var adjustAdId: String? = null
    val currentAdjustAdId: String? get() = adjustAdId
    var adjustSubsId: String? = null
        private set

    companion object {
        @JvmStatic
        val instance = Billing()
    }

    fun setDebug(debug: Boolean) {
        isDebug = debug
    }

    fun setHost(host: String) {
        sendService.setHost(host)
    }

    fun setFirebaseId(firebaseId: String) {
        currentFirebaseId = firebaseId
    }

    fun setEventAdjustSubsId(id: String) {
        adjustSubsId = id
    }

    fun isReady(): Boolean = client?.isReady == true

    fun removeBillingCallback(callback: BillingCallback) {
        callbacks.remove(callback)
    }

    fun startConnect(context: Context, skuInfoList: List<SkuInfo>?, callback: BillingCallback) {
        callbacks.add(callback)
        skuInfoList?.let { appendSkuList(it) }
        val billingClient = client ?: BillingClient.newBuilder(context.applicationContext)
            .setListener(this).enablePendingPurchases().build().also { client = it }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                callbacks.forEach { it.onConnectedResponse(billingResult.responseCode == BillingResponseCode.OK) }
            }

            override fun onBillingServiceDisconnected() {
                callbacks.forEach { it.onConnectedResponse(false) }
            }
        })
    }

    /** Adds the SKUs not configured yet; true when any was added. */
    fun appendSkuList(list: List<SkuInfo>): Boolean {
        val added = list.filter { sku -> skuList.none { it.skuId == sku.skuId } }
        skuList.addAll(added)
        return added.isNotEmpty()
    }

    /** Product details for every configured SKU, reported once for all types. */
    fun syncProductInfo() = queryProducts(listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS))

    fun queryInAppProductInfoInBackground() = queryProducts(listOf(BillingClient.ProductType.INAPP))

    fun queryVipSubsProductInfoInBackground() = queryProducts(listOf(BillingClient.ProductType.SUBS))

    private fun queryProducts(types: List<String>) {
        val billingClient = client ?: return
        val found = CopyOnWriteArrayList<ProductInfo>()
        val left = AtomicInteger(types.size)
        for (type in types) {
            val products = skuList.filter { it.skuType == type && !it.skuId.isNullOrEmpty() }.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it.skuId!!).setProductType(type).build()
            }
            val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
            billingClient.queryProductDetailsAsync(params) { _, list ->
                list.forEach {
                    productDetails[it.productId] = it
                    found.add(ProductInfo(it.productId, it))
                }
                if (left.decrementAndGet() == 0) callbacks.forEach { it.onProductDetailsResponse(found.toList()) }
            }
        }
    }

    /** The purchases of every type, reported once. */
    fun syncPurchaseList() {
        queryPurchases(listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) { _, list ->
            callbacks.forEach { it.onQueryPurchasedResponse(list) }
        }
    }

    fun queryInAppPurchaseInfoInBackground() = queryPurchases(listOf(BillingClient.ProductType.INAPP)) { _, list ->
        callbacks.forEach { it.onQueryPurchasedResponse(list) }
    }

    fun queryVipSubsPurchaseInfoInBackground() = queryPurchases(listOf(BillingClient.ProductType.SUBS)) { _, list ->
        callbacks.forEach { it.onQueryPurchasedResponse(list) }
    }

    /** Queries the purchases of every type off the main thread and answers the store's response code. */
    fun queryPurchasesInBackground(): Int {
        val latch = CountDownLatch(1)
        var code = BillingResponseCode.SERVICE_DISCONNECTED
        queryPurchases(listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) { result, list ->
            code = result
            callbacks.forEach { it.onQueryPurchasedResponse(list) }
            latch.countDown()
        }
        latch.await(10, TimeUnit.SECONDS)
        return code
    }

    private fun queryPurchases(types: List<String>, done: (Int, List<PurchaseInfo>?) -> Unit) {
        val billingClient = client ?: return done(BillingResponseCode.SERVICE_DISCONNECTED, null)
        val found = CopyOnWriteArrayList<PurchaseInfo>()
        val left = AtomicInteger(types.size)
        var code = BillingResponseCode.OK
        for (type in types) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, list ->
                if (result.responseCode != BillingResponseCode.OK) code = result.responseCode
                list?.forEach { found.add(toPurchaseInfo(it)) }
                if (left.decrementAndGet() == 0) done(code, if (code == BillingResponseCode.OK) found.toList() else null)
            }
        }
    }

    /** Launches the store's purchase flow; for a grade change, with the strategy the server gave. */
    fun launchPurchase(activity: Activity, productId: String, strategy: IapGradeStrategy?) {
        val billingClient = client ?: return
        val details = productDetails[productId] ?: return
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        details.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams.build()))
            .setObfuscatedAccountId(IapInfo.userId)
        IapInfo.obfuscatedProfileIdVersionPrefix?.let { params.setObfuscatedProfileId(it + IapInfo.userId) }
        strategy?.let {
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(it.oldPurchaseToken).setSubscriptionReplacementMode(it.replacementMode).build()
            )
        }
        val result = billingClient.launchBillingFlow(activity, params.build())
        if (result.responseCode != BillingResponseCode.OK) callbacks.forEach { it.onPurchaseFailed(result) }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            purchases.forEach { purchase -> callbacks.forEach { it.onPurchaseSuccess(toPurchaseInfo(purchase)) } }
        } else {
            callbacks.forEach { it.onPurchaseFailed(billingResult) }
        }
    }

    /** Consumes an in-app product, or acknowledges a subscription; the callback hears whether it worked. */
    fun consumePurchase(purchaseInfo: PurchaseInfo, callback: ((Boolean) -> Any?)?) {
        val billingClient = client ?: return run { callback?.invoke(false) }
        val token = purchaseInfo.purchaseToken
        if (BillingUtil.isInappCmType(skuList, purchaseInfo.productId)) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { result, _ ->
                callback?.invoke(result.responseCode == BillingResponseCode.OK)
            }
        } else if (!purchaseInfo.purchase.isAcknowledged) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) {
                callback?.invoke(it.responseCode == BillingResponseCode.OK)
            }
        } else {
            callback?.invoke(true)
        }
    }

    /** Tells the app's analytics and reports the purchase to the billing server. */
    fun logPurchase(purchaseInfo: PurchaseInfo, openFrom: String?) {
        purchaseInfo.firebaseid = currentFirebaseId
        purchaseInfo.afid = adjustAdId
        IapInfo.logPurchase(purchaseInfo, openFrom ?: "")
        sendService.sendBillingVerify(IapInfo.context, purchaseInfo)
    }

    private fun toPurchaseInfo(purchase: Purchase): PurchaseInfo {
        val productId = purchase.products.firstOrNull() ?: ""
        val details = productDetails[productId]
        val info = PurchaseInfo(purchase, ProductInfo(productId, details))
        val oneTime = details?.oneTimePurchaseOfferDetails
        val phase = details?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
        val micros = oneTime?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0L
        info.price = String.format(Locale.US, "%.2f", micros / 1_000_000.0)
        info.currency = oneTime?.priceCurrencyCode ?: phase?.priceCurrencyCode ?: ""
        info.revenue = micros / 1_000_000.0 * purchase.quantity
        info.ifBuyOut = details?.productType == BillingClient.ProductType.INAPP
        return info
    }
}
