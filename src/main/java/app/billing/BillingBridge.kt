/*
 * Connects Flutter method-channel calls to a shared BillingManager for configuring, querying
 * products, buying, restoring and retrying failed orders. Each public call takes a nullable
 * activity and, when one is present, hands BillingManager separate callbacks for each outcome,
 * which turn the outcome into a map sent back through the MethodChannel.Result. A local called
 * flag per request lets only the first callback reply, because a Flutter result may be answered
 * once. Without an activity, the call replies straight away with a fallback code. The helper
 * methods build SkuInfo, DioInfo and BillingResult values.
 */
package app.billing

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.common.MethodChannel
import com.android.billingclient.api.BillingResult
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.data.BillingManager
import com.android.library.common.billinglib.data.IapGrade
import java.util.Locale
import logging.Logger

object BillingBridge {
    /**
     * Lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var channelHandler: MethodChannel

    @JvmStatic
    fun registerResultListener(iapResultChanged: IapResultChanged) {
        // The listener is held by BillingManager, not by this object, so it receives results from
        // every purchase flow started here.
        BillingManager.registerIapResultChanged(iapResultChanged)
    }

    @JvmStatic
    fun buySku(
        activity: FragmentActivity?,
        skuId: String,
        from: String,
        obfuscatedProfileIdVersion: String,
        grade: IapGrade?,
        result: MethodChannel.Result
    ) {
        // The event is sent before the activity check, so it is recorded even when the call
        // replies with the None code.
        IapInfo.sendEvent("buySkuDetailsFlutterChannel", mutableMapOf("skuId" to skuId, "from" to from))
        if (activity != null) {
            // 保证 result 只回调一次
            var called = false
            // Stored on the shared IapInfo object rather than passed to buySkuDetails, so each new
            // purchase overwrites the prefix used by the previous one.
            IapInfo.obfuscatedProfileIdVersionPrefix = obfuscatedProfileIdVersion
            BillingManager.buySkuDetails(
                activity,
                skuId,
                from,
                { purchaseInfo ->
                    if (!called) {
                        called = true
                        result.success(mutableMapOf(
                            "purchaseCode" to PurchaseCode.VerifySuccess.code,
                            "purchaseInfo" to purchaseInfo?.toMap()
                        ))
                    }
                },
                { purchaseInfo ->
                    if (!called) {
                        called = true
                        result.success(mutableMapOf(
                            "purchaseCode" to PurchaseCode.VerifyFailed.code,
                            "purchaseInfo" to purchaseInfo?.toMap()
                        ))
                    }
                },
                {
                    if (!called) {
                        called = true
                        // This callback passes its own code through as purchaseCode, with no
                        // purchaseInfo entry.
                        result.success(mutableMapOf("purchaseCode" to it))
                    }
                },
                false,
                grade
            )
        } else {
            // With no activity the purchase flow never starts, and Flutter gets the None code.
            result.success(mutableMapOf("purchaseCode" to PurchaseCode.None.code))
        }
    }


    @JvmStatic
    fun configure(
        activity: FragmentActivity?,
        skuList: List<SkuInfo>,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        storage: IapStorage?,
    ) {
        // Checks run in order and the first failure only logs, so with an empty userId and a null
        // activity, only the userId message is written and BillingManager is not configured.
        if (userId.isEmpty()) {
            logMessage("configuration userId isNullOrEmpty:$userId")
        } else if (activity == null) {
            logMessage("configuration activity is null")
        } else if (skuList.isEmpty()) {
            logMessage("configuration skuList isEmpty")
        } else BillingManager.configuration(activity, skuList, userId, dioInfo, iapEvent, storage)
    }

    @JvmStatic
    fun queryProducts(
        activity: FragmentActivity?,
        result: MethodChannel.Result
    ) {
        if (activity != null) {
            var called = false
            // The callback may report a null list, which still produces a reply.
            BillingManager.queryProduct(activity) { productInfos ->
                val billingResult = buildResult(
                    if (productInfos.isNullOrEmpty()) {
                        // An empty or null product list is reported as response code 12 with a
                        // debug message, and a non-empty list as code 0 with an empty message, so
                        // Flutter can tell the cases apart from the billingResult alone.
                        12
                    } else {
                        0
                    },
                    if (productInfos.isNullOrEmpty()) {
                        "productInfos isNullOrEmpty"
                    } else {
                        ""
                    }
                )
                val map = HashMap<String, Any>()
                map["billingResult"] = BillingTranslator.fromBillingResult(billingResult)
                // fromProducts is given the list as delivered, which may be null.
                map["productDetailsList"] = BillingTranslator.fromProducts(productInfos)
                if (!called) {
                    called = true
                    result.success(map)
                }
            }
        } else {
            // The reply has the same two keys as the success path, so Flutter can read both
            // replies the same way.
            result.success(
                hashMapOf(
                    "billingResult" to buildErrorResult("activity is null"),
                    "productDetailsList" to BillingTranslator.fromProductDetailsList(null)
                )
            )
        }
    }

    @JvmStatic
    fun restorePurchases(
        activity: FragmentActivity?,
        result: MethodChannel.Result
    ) {
        if (activity != null) {
            var called = false
            BillingManager.restorePurchases(
                activity,
                "RETORE",
                {
                    // Success carries the restored purchases as a list of maps, while the failure
                    // and nothing-purchased replies carry only a restoreCode.
                    if (!called) {
                        called = true
                        result.success(
                            mutableMapOf(
                                "restoreCode" to RestoreCode.Success.code,
                                "purchaseInfos" to it?.toMapList()
                            )
                        )
                    }
                },
                {
                    if (!called) {
                        called = true
                        result.success(mutableMapOf("restoreCode" to RestoreCode.Failed.code))
                    }
                },
                {
                    if (!called) {
                        called = true
                        result.success(mutableMapOf("restoreCode" to RestoreCode.NoPurchased.code))
                    }
                },
            )
        } else {
            // Without an activity the reply is the failure code.
            result.success(mutableMapOf("restoreCode" to RestoreCode.Failed.code))
        }
    }

    @JvmStatic
    fun retryFailedOrder(
        activity: FragmentActivity?,
        orderId: String,
        from: String,
        result: MethodChannel.Result
    ) {
        if (activity != null) {
            var called = false
            BillingManager.retryFailedOrder(
                activity,
                orderId,
                from,
                { purchaseInfo ->
                    if (!called) {
                        called = true
                        result.success(mutableMapOf(
                            "purchaseCode" to PurchaseCode.VerifySuccess.code,
                            "purchaseInfo" to purchaseInfo?.toMap()
                        ))
                    }
                },
                {
                    if (!called) {
                        called = true
                        // Unlike buySku, a failed retry replies without the purchaseInfo entry.
                        result.success(mutableMapOf("purchaseCode" to PurchaseCode.VerifyFailed.code))
                    }
                },
                false
            )
        } else {
            result.success(mutableMapOf("purchaseCode" to PurchaseCode.None.code))
        }
    }

    @JvmStatic
    fun buildDioInfo(map: Map<String, String?>): DioInfo {
        var language = map["language"]
        // TextUtils.isEmpty is true for both null and an empty string, so either one falls back to
        // the device locale's language.
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().language
        }
        // The host key is required: when it is missing, the non-null assertion throws a
        // NullPointerException.
        return DioInfo(language!!, map["host"]!!, null)
    }

    @JvmStatic
    fun buildSkuInfos(skuList: List<Map<String, String>>): List<SkuInfo> {
        val infos = ArrayList<SkuInfo>(skuList.size)
        for (skuMap in skuList) {
            // A map missing skuType or skuId passes null for that field. The output keeps the
            // input order and size.
            infos.add(SkuInfo(skuMap["skuType"], skuMap["skuId"]))
        }
        return infos
    }

    fun logMessage(msg: String) {
        Logger.log("[IAP]", "in BillingManagerConnector : $msg")
    }

    /**
     * Builds a Play Billing BillingResult locally, without a call to the billing service.
     */
    fun buildResult(code: Int, msg: String): BillingResult {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build()
    }

    fun buildErrorResult(msg: String): BillingResult {
        // Every error built here uses the fixed code 6, and only the message tells the failures
        // apart.
        return buildResult(6, msg)
    }

    fun buildOkResult(): BillingResult {
        return buildResult(0, "")
    }
}
