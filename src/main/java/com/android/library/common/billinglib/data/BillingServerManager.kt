/*
 * Wraps every call from this billing library to its billing server behind one lazily created
 * singleton that builds a single Retrofit client from IapInfo's host and interceptors. The calls
 * close orders with up to five attempts, report failed purchases, restore orders, fetch an upgrade
 * or downgrade strategy, verify purchases and sync user info. Some methods are asynchronous
 * through ApiCallback, while others call execute() and block the calling thread. Each request goes
 * through the shared nullable service, so if client setup threw, requests are skipped and the
 * synchronous methods return null or false. A successful user-info sync re-verifies each stored
 * failed order on an IO coroutine, then hands the verified ones back to IapInfo on the main thread
 * for deletion.
 */
package com.android.library.common.billinglib.data

import android.os.Build
import android.text.TextUtils

import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.gson.GsonUtil.parseObject
import com.android.library.common.billinglib.gson.GsonUtil.toJsonString

import retrofit2.Retrofit

import retrofit2.converter.gson.GsonConverterFactory

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers

import api.ApiCallback
import network.ApiResponse

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The private constructor means the only instance is the one held by SingletonInstance.
 */
class BillingServerManager private constructor() {

    /**
     * Used only to create service; it stays null if buildRetrofitClient threw before assignment.
     */
    private var mRetrofit: Retrofit? = null
    /**
     * Null when client setup failed, and every request method checks it with ?. before calling.
     */
    private var service: BillingService? = null
    private val httpLoggingInterceptor = HttpLoggingInterceptor()

    companion object {
        private const val TAG = "BillingServerManager"
        const val PLANT_FORM = "1"
        private const val PLATFORM = "platform"
        private const val CP = "cp"

        // Kotlin objects are initialised on first access, so the Retrofit client is built the
        // first time instance is read.
        val instance: BillingServerManager
            get() = SingletonInstance.INSTANCE
    }

    object SingletonInstance {
        val INSTANCE: BillingServerManager = BillingServerManager()
    }

    /**
     * Runs once for the singleton, so IapInfo.getHost() and the interceptor list are read once,
     * and later changes to them are not picked up.
     */
    init {
        buildRetrofitClient()
    }

    private fun buildRetrofitClient() {
        // Any exception here, such as Retrofit rejecting the base URL, is only printed, which
        // leaves service null for the life of the process.
        try {
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE        //不打印日志
            mRetrofit = Retrofit.Builder()
                .baseUrl(IapInfo.getHost())
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .apply {
                        // Extra interceptors from IapInfo.getDioInfo() are added after the logging
                        // interceptor, in list order; a null list adds none.
                        IapInfo.getDioInfo().interceptors?.let {
                            it.forEach { interceptor ->
                                addInterceptor(interceptor)
                            }
                        }
                    }
                    .build())
                .build()

            service = mRetrofit!!.create(BillingService::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the verification payload shared by requestVerifyPurchaseOrder and retryFailedOrder,
     * so a stored failed order is re-sent in the same shape as a fresh purchase.
     */
    private fun createVerifyOrderRequestBody(purchaseInfo: PurchaseInfo): RequestBody {
        val verifyOrderData = AndroidVerifyOrderData().apply {
            orderId = purchaseInfo.orderId
            currency = purchaseInfo.currency
            purchaseTime = purchaseInfo.purchaseTime
            // Read from Billing at call time rather than from purchaseInfo, so a retried stored
            // order carries the current Firebase id.
            firebaseid = Billing.instance.currentFirebaseId
            price = purchaseInfo.price
            ifBuyOut = purchaseInfo.ifBuyOut
            productId = purchaseInfo.productId
            token = purchaseInfo.token
            purchaseToken = purchaseInfo.purchaseToken
            productNum = purchaseInfo.productNum
            quantity = purchaseInfo.quantity
            revenue = purchaseInfo.revenue
        }
        // The second constructor argument is always null here.
        val iapVerifyOrderRequest = IapVerifyOrderRequest(verifyOrderData, null)
        val jsonRequest = iapVerifyOrderRequest.toJsonString()
        return RequestBody.create(MediaType.parse("application/json"), jsonRequest)
    }

    /**
     * Sends the same prebuilt body repeatedly, with no delay between tries, counting retryCount
     * down. Only onFail recurses; success ends the chain. Starting from 5, the attempts log as
     * 0,1,2,3,4 (5 - retryCount). After the fifth failure the call with retryCount 0 logs the
     * final failure as 5 and stops, so at most five requests are made.
     */
    internal fun requestCompleteOrderTryTime(
        retryCount: Int,
        requestBody: RequestBody,
        orderId: String,
        from: String
    ) {
        // 循环请求完成
        if (retryCount <= 0) {
            IapInfo.logger.info("请求关闭订单失败 第${5 - retryCount}次请求关闭订单  orderId:$orderId")
            IapInfo.logger.info("结束请求关闭订单 orderId:$orderId")
            return
        }
        IapInfo.logger.info("第${5 - retryCount}次请求关闭订单 orderId:$orderId")
        // With a null service no request is sent and no callback fires, so the chain ends silently
        // after the attempt log.
        service?.orderComplete(IapInfo.defaultRequestParams, requestBody)?.enqueue(object :
            ApiCallback<IapOrderCompleteResponse>() {
            override fun onFail(code: Int, msg: String?, t: Throwable?) {
                // One event is sent per failed attempt, carrying the attempt number and the
                // caller's from tag.
                IapInfo.sendEvent(
                    "IAPCompletePurchaseError",
                    mutableMapOf<String,String>().apply {
                        put("errorDesc", "onFail")
                        put("errorText", msg ?: "network error")
                        put("orderId", orderId)
                        put("retryCount", "${5 - retryCount}")
                        put("from", from)
                    }
                )
                IapInfo.logger.info("请求关闭订单失败:网络错误 第${5 - retryCount}次请求关闭订单 orderId:$orderId \n正在重试请求关闭订单...")
                // 当前请求失败，进行重新请求
                requestCompleteOrderTryTime(
                    retryCount - 1,
                    requestBody,
                    orderId,
                    from
                )
            }

            override fun onSuccess(response: IapOrderCompleteResponse) {
                IapInfo.logger.info("请求关闭订单成功 第${5 - retryCount}次请求关闭订单 orderId:$orderId ")
                IapInfo.logger.info("结束请求关闭订单 orderId:$orderId")
            }
        })
    }

    /**
     * The body holds only the orderId and is built once, then reused by every retry.
     */
    fun requestCompleteOrder(orderId: String, from: String) {
        val iapOrderCompleteRequest = IapOrderCompleteRequest().apply {
            this.orderId = orderId
        }
        val parseJsonString = iapOrderCompleteRequest.toJsonString()
        val requestBody =
            RequestBody.create(MediaType.parse("application/json"), parseJsonString)
        IapInfo.logger.info("开始请求关闭订单")
        requestCompleteOrderTryTime(5, requestBody, orderId, from)
    }

    /**
     * Blocks the caller on execute(). UPGRADE maps to 1 and any other grade to 2, which is sent as
     * the productId parameter. The try yields the Response, or null on an exception or a null
     * service. An exception therefore sends two events: the exception event and then the fail
     * event, because the run block also sees no data.
     */
    fun requestIapGradeStrategy(iapGrade: IapGrade, from: String): IapGradeStrategy? =
        try {
            val type = if (iapGrade == IapGrade.UPGRADE) 1 else 2
            service?.receiveIapGradeStrategy(
                defaultMap = IapInfo.defaultRequestParams,
                productId = type,
                uid = IapInfo.userId
            )?.run {
                execute()
            }
        } catch (e: Exception) {
            IapInfo.sendEvent(
                "IAPRequestIapGradeStrategyException",
                mutableMapOf<String,String>().apply {
                    put("msg", e.message ?: "")
                    put("from", from)
                }
            )
            null
        }.run {
            val result = this?.body()
            val iapGradeStrategy = result?.data
            if (iapGradeStrategy == null) {
                IapInfo.sendEvent(
                    "IAPRequestIapGradeStrategyFail",
                    mutableMapOf<String,String>().apply {
                        put("from", from)
                        // this@run is the Retrofit Response, whose code() is the HTTP status,
                        // while result?.code is the code field inside the server's body.
                        put("msg", "code:${this@run?.code() ?: ""}, c:${result?.code},msg:${result?.msg ?: ""}")
                    }
                )
            }
            iapGradeStrategy
        }

    /**
     * Fire-and-forget: the outcome is only logged and sent as an event, with no retry and no
     * result to the caller.
     */
    fun requestPurchaseFailReport(purchase: Purchase, userId: String?) {
        // Until BillingManager has been configured at least once, the report is dropped, and only
        // an error event records it.
        if (!BillingManager.isEverConfigReady) {
            IapInfo.logger.info("上报失败订单失败: BillingManager初始化未完成 中断上报 orderId:${purchase.orderId}, productId:${
                BillingUtil.getProductId(purchase)}")
            IapInfo.sendEvent(
                "IAPUploadFailedOrderError",
                mutableMapOf<String,String>().apply {
                    put("errorDesc", "BillingManager isEverConfigReady false")
                    put("orderId", purchase.orderId ?: "")
                    put("productId", BillingUtil.getProductId(purchase))
                    put("purchaseToken", purchase.purchaseToken)
                }
            )
            return
        }
        val iapUploadFailedOrderRequest = IapUploadFailedOrderRequest().apply {
            // Purchase.orderId is nullable, so a missing id is sent as an empty string.
            orderId = purchase.orderId ?: ""
            productId = BillingUtil.getProductId(purchase)
            // The full original purchase JSON and the purchase token are both sent so the server
            // can verify the purchase itself.
            localVerificationData = purchase.originalJson
            serverVerificationData = purchase.purchaseToken
            uid = userId ?: ""
        }
        val parseJsonString = iapUploadFailedOrderRequest.toJsonString()
        val requestBody =
            RequestBody.create(MediaType.parse("application/json"), parseJsonString)
        IapInfo.logger.info("开始上报失败订单 orderId:${iapUploadFailedOrderRequest.orderId}, productId:${iapUploadFailedOrderRequest.productId}")
        // 异步请求
        service?.requestPurchaseFailReport(IapInfo.defaultRequestParams, requestBody)
            ?.enqueue(object : ApiCallback<Boolean>() {
                // Any success callback counts as success; the Boolean body is not inspected.
                override fun onSuccess(response: Boolean?) {
                    IapInfo.sendEvent(
                        "IAPUploadFailedOrderSuccess",
                        mutableMapOf<String,String>().apply {
                            put("orderId", iapUploadFailedOrderRequest.orderId)
                            put("productId", iapUploadFailedOrderRequest.productId)
                        }
                    )
                    IapInfo.logger.info("上报失败订单成功 orderId:${iapUploadFailedOrderRequest.orderId}, productId:${iapUploadFailedOrderRequest.productId}")
                }

                override fun onFail(code: Int, msg: String?, t: Throwable?) {
                    IapInfo.sendEvent(
                        "IAPUploadFailedOrderError",
                        mutableMapOf<String,String>().apply {
                            put("errorDesc", msg ?: "")
                            put("orderId", iapUploadFailedOrderRequest.orderId)
                            put("productId", iapUploadFailedOrderRequest.productId)
                            // serverVerificationData holds the purchase token set above.
                            put("purchaseToken", iapUploadFailedOrderRequest.serverVerificationData)
                        }
                    )
                    IapInfo.logger.info("上报失败订单失败:网络错误 orderId:${iapUploadFailedOrderRequest.orderId}, productId:${iapUploadFailedOrderRequest.productId}")
                }
            })
    }

    /**
     * Synchronous. Returns null on any exception, a null service, an unsuccessful response, or a null body().
     * Otherwise it returns whatever data holds.
     */
    fun requestRestoreOrder(
        orderId: String,
        purchaseToken: String,
        productId: String,
        userId: String
    ): IapOrderRestoreResponse? {
        // The caller's userId is sent as uid; the request blocks the calling thread.
        val androidRestoreData = AndroidRestoreData().apply {
            this.orderId = orderId
            this.purchaseToken = purchaseToken
            this.uid = userId
            this.productId = productId
        }
        val iapOrderRestoreRequest = IapOrderRestoreRequest(androidRestoreData)
        val parseJsonString = iapOrderRestoreRequest.toJsonString()
        val requestBody =
            RequestBody.create(MediaType.parse("application/json"), parseJsonString)

        // 同步请求
        var apiResult: IapOrderRestoreResponse? = null
        try {
            val execute =
                service?.restoreOrder(IapInfo.defaultRequestParams, requestBody)?.execute()
            if (execute != null && execute.isSuccessful && execute.body() != null) {
                apiResult = execute.body()!!.data
            }
        } catch (e: Exception) {
            // 异常时返回 null
        }
        return apiResult
    }

    /**
     * 上报用户信息
     */
    fun requestSyncUserInfo(
        userId: String,
        resultCallback: ((IapResult?) -> Unit)?,
        retryCount: Int = 0
    ) {
        // Produces, for example, "OS:13-sdk:33-incremental:<build id>" from the Build fields.
        val systemInfo = StringBuilder("OS:${Build.VERSION.RELEASE}")
            .append(
                "-sdk:${Build.VERSION.SDK_INT}"
            ).append(
                "-incremental:${Build.VERSION.INCREMENTAL}"
            )
            .toString()

        // Brand, model, manufacturer, hardware and tags, joined by '-'.
        val deviceInfo = StringBuilder("${Build.BRAND}")
            .append(
                "-${Build.MODEL}"
            )
            .append(
                "-${Build.MANUFACTURER}"
            )
            .append(
                "-${Build.HARDWARE}"
            )
            .append(
                "-${Build.TAGS}"
            )
            .toString()

        val iapSyncUserInfoRequest = IapSyncUserInfoRequest().apply {
            this.deviceInfo = deviceInfo
            this.systemInfo = systemInfo
            this.uid = userId
        }
        val parseJsonString = iapSyncUserInfoRequest.toJsonString()
        IapInfo.logger.info("开始同步用户信息")
        val requestBody =
            RequestBody.create(
                MediaType.parse("application/json"),
                parseJsonString
            )
        // retryCount is only recorded in the failure event; this method never retries by itself.
        service?.syncUserInfo(IapInfo.defaultRequestParams, requestBody)
            ?.enqueue(object : ApiCallback<IapResult>() {
                // Order matters: listeners are notified first, then the result is cached locally,
                // then the VIP-state event is sent, then the failed-order retries start, and
                // finally resultCallback runs.
                override fun onSuccess(response: IapResult) {
                    // 回调通知更新
                    IapInfo.logger.debug("onIapResultChanged回调来源:启动同步用户信息")
                    IapInfo.iapResultChanged?.onIapResultChanged(response, null)
                    // 本地缓存服务器的订阅状态
                    IapInfo.setIapResult(response)
                    IapInfo.sendEvent(
                        "IAPRequestSyncUserInfoSuccess",
                        "VipState",
                            LocalVipStateData().apply {
                                userServerMode = true
                                vip = response.isVip
                                // Null expiry and product id are stored as 0 and an empty string
                                // in the event payload.
                                expireTime = response.expireTime ?: 0L
                                productId = response.productId ?: ""
                            }.toJsonString()
                        )
                    IapInfo.logger.info("结束同步用户信息")
                    IapInfo.logger.info("开始恢复已存储的失败订单校验")
                    // 每次同步用户信息后检查订单
                    IapInfo.getFailedOrder { orderList ->
                        if (!orderList.isNullOrEmpty()) {
                            // 重试失败订单
                            // 记录成功的订单信息
                            val willDelOrderList = mutableListOf<String>()
                            // Orders are retried one after another on a single coroutine, because
                            // retryFailedOrder blocks on execute(); only this coroutine adds to
                            // willDelOrderList. For a list [a, b, c] where only b verifies, the
                            // delete call later receives the full list and [b].
                            GlobalScope.launch(Dispatchers.IO) {
                                orderList.forEach { orderInfo ->
                                    // 重试失败订单
                                    val retryFailedOrder = retryFailedOrder(orderInfo)
                                    if (retryFailedOrder) {
                                        // 成功的订单从失败订单集合中删除
                                        willDelOrderList.add(orderInfo)
                                    }
                                }
                                // Deletion is switched to the main thread after every order has
                                // been tried, so an order is never removed while it is still being
                                // retried.
                                withContext(Dispatchers.Main) {
                                    IapInfo.deleteFailedOrders(orderList, willDelOrderList)
                                }
                            }
                        }
                    }
                    // Runs right after the retries are launched, so the callback does not wait for
                    // them to finish.
                    resultCallback?.invoke(response)
                }

                // On failure iapResultChanged is not notified, the cached result is reset through
                // iapResultInit, and resultCallback receives null.
                override fun onFail(code: Int, msg: String?, t: Throwable?) {
                    IapInfo.sendEvent(
                        "IAPRequestSyncUserInfoFail",
                        mutableMapOf<String,String>().apply {
                            put("code", "$code")
                            put("errorText", msg ?: "network error")
                            put("retryCount", "$retryCount")
                        }
                    )
                    IapInfo.iapResultInit()
                    IapInfo.logger.info("同步用户信息网络请求失败retryCount:$retryCount")
                    IapInfo.logger.info("结束同步用户信息")
                    resultCallback?.invoke(null)
                }
            })
    }

    // 向服务器校验订单
    @Throws(IOException::class)
    fun requestVerifyPurchaseOrder(purchaseInfo: PurchaseInfo): Pair<IapVerifyOrderResponse?, String?> {
        // Blocks the caller, and IOException from execute() propagates to the caller. A null
        // service or a null body, which Retrofit gives for non-2xx responses, yields Pair(null,
        // null). A body may still carry a msg while its data is null.
        val requestBody = createVerifyOrderRequestBody(purchaseInfo)
        // 同步请求
        val execute =
            service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, requestBody)
                ?.execute()
        val apiResult: ApiResponse<IapVerifyOrderResponse>? = execute?.body()
        return Pair(apiResult?.data, apiResult?.msg)
    }

    // 重试失败订单
    suspend fun retryFailedOrder(orderInfo: String): Boolean {
        // An empty string or JSON that parseObject turns into null returns false without sending
        // any event.
        if (TextUtils.isEmpty(orderInfo)) {
            return false
        }
        val purchaseInfo =
            orderInfo.parseObject(PurchaseInfo::class.java) ?: return false
        IapInfo.logger.info("失败订单校验 orderId:${purchaseInfo.orderId}")
        // 请求数据
        val requestBody = createVerifyOrderRequestBody(purchaseInfo)
        // 同步请求
        try {

            // A null service returns false with no event or log.
            val execute =
                service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, requestBody)
                    ?.execute() ?: return false
            // An unsuccessful response and a null body() are reported together as a network error.
            if (!execute.isSuccessful || execute.body() == null) {
                IapInfo.sendEvent(
                    "IAPRetryFailedOrderNetworkError",
                    mutableMapOf<String,String>().apply {
                        put("orderId", purchaseInfo.orderId)
                        put("from", "retryFailedOrder")
                    }
                )
                IapInfo.logger.info("失败订单校验失败:网络请求失败 orderId:${purchaseInfo.orderId} ")
                return false
            }
            val result = execute.body()!!.data
            if (!result.validOrder) {
                IapInfo.sendEvent(
                    "IAPRetryFailedOrderInvalidOrder",
                    mutableMapOf<String,String>().apply {
                        put("orderId", purchaseInfo.orderId)
                        put("from", "retryFailedOrder")
                    }
                )
                IapInfo.logger.info("失败订单校验失败:无效订单 orderId:${purchaseInfo.orderId}")
                return false
            }
            // 在主线程上报并记录购买
            withContext(Dispatchers.Main) {
                IapInfo.sendEvent(
                    "IAPRetryFailedOrderSuccess",
                    mutableMapOf<String,String>().apply {
                        put("orderId", purchaseInfo.orderId)
                        put("from", "retryFailedOrder")
                    }
                )
                Billing.instance.logPurchase(purchaseInfo, "retryFailedOrder")
            }
            IapInfo.logger.info("失败订单校验成功:有效订单 orderId:${purchaseInfo.orderId}")
            return true
        } catch (e: Exception) {
            IapInfo.sendEvent(
                "IAPRetryFailedOrderException",
                mutableMapOf<String,String>().apply {
                    put("orderId", purchaseInfo.orderId)
                    put("from", "retryFailedOrder")
                }
            )
            IapInfo.logger.info("失败订单校验发生异常: orderId:${purchaseInfo.orderId} ${e.message}")
            return false
        }
    }
}
