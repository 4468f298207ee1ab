/*
 * Coordinates Play billing for the library: it connects a shared Billing client, caches product
 * details and owned purchases, launches purchases, and has orders checked or restored by a server
 * before membership changes go out to listeners. Most public entry points go through
 * initBillingClient. It parks a finish block and a failed block under a key, starts a connection
 * when none is in flight, and runs and clears the parked blocks once billingCallback reports the
 * outcome. configuration must run first, because initBillingClient fails every parked block while
 * isConfigReady is false. Store replies arrive on billingCallback and fan out to the keyed block
 * maps, which clearTargetContext or release empty.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingCallback
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.DefaultStorage
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.ProductInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import com.android.library.common.billinglib.toast.ToastWrapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.BuildConfig
import util.NetUtils

/**
 * Process-wide singleton, so the block maps and caches below are shared by every Activity that
 * calls into it.
 */
object BillingManager {
    internal const val SETUPFAILED = -102
    internal const val GRADEREQUESTFAIL = -101
    internal const val UNKNOW = -100

    private const val TAG = "BillingManager"
    internal val mBillingClient = Billing.instance
    @Volatile
    private var isConfigReady = false
    internal var userReportDone = false // 是否同步信息完成,当BillingManager配置完成，进行同步信息
    internal var userReportDoing = false // 是否正在同步中
    @Volatile
    private var doingInitBillingClient = false // 是否正在初始化BillingClient中
    internal var skuInfoList: List<SkuInfo>? = null // 商品信息配置列表，初始化之后不可变
    /**
     * Cached membership flag. It is written only by iapResultChanged and read by isVip and as the
     * return value of requestServerRestore.
     */
    private var vip = false
    /**
     * Guards registerLifecycleCallback so the same callback object is added at most once. It stays
     * false when the context is neither an Activity nor an Application, so a later call can still
     * register.
     */
    @Volatile
    private var everRegisterActivityLifecycleCallbacks = false
    /**
     * Private and only ever set to true here, after a connect reply finds the client not ready.
     * From then on initBillingClient fails at once unless the call comes from initBilling.
     */
    private var mBillingClientDisconnect = false
    internal var restoreOffsetTime = 5000L
    internal var restoreTime: Long = 0

    /**
     * Stored when a caller passes a null block, so the maps never hold null values.
     */
    private val emptySetupBlock = {}

    private val emptyPurchaseResultBlock = { _: BillingResult?, _: Purchase?, _: PurchaseInfo? ->
    }

    // context key正常释放
    private var clientSetupFinishBlockMap: MutableMap<String, () -> Unit> = ConcurrentHashMap()
    /**
     * Filled together with the finish map above, and both are emptied by whichever traversal runs,
     * so a parked pair fires at most once per connection attempt.
     */
    private var clientSetupFailedBlockMap: MutableMap<String, () -> Unit> = ConcurrentHashMap()
    /**
     * purchaseProduct clears this map before adding, so it holds at most one purchase listener.
     * onPurchaseSuccess and onPurchaseFailed invoke whatever is stored.
     */
    private var purchaseResultBlockMap: MutableMap<String, (BillingResult?, Purchase?, PurchaseInfo?) -> Unit> =
        ConcurrentHashMap()
    /**
     * Run on every product details reply and not removed afterwards. Entries leave only through
     * clearTargetContext or release.
     */
    internal var productDetailsQueryFinishBlockMap: MutableMap<String, (List<ProductInfo>?) -> Unit> =
        ConcurrentHashMap()
    /**
     * Like the map above, entries stay after being invoked, so a key receives every later
     * purchase-list reply until it is cleared.
     */
    internal var purchaseQueryFinishBlockMap: MutableMap<String, (List<PurchaseInfo>?) -> Unit> =
        ConcurrentHashMap()

    // 商品信息列表
    internal var productInfoMap: MutableMap<String, ProductInfo> = ConcurrentHashMap()

    // 已购订阅信息
    private var purchaseInfoList =
        Collections.synchronizedList(mutableListOf<PurchaseInfo>())

    // 临时存储购买未回调处理的订单列表
    internal var cachedPurchaseInfoList =
        Collections.synchronizedList(mutableListOf<PurchaseInfo>())

    // purchase状态改变监听
    private val iapResultChangedList =
        Collections.synchronizedList(mutableListOf<IapResultChanged>())
    /**
     * Handed to IapInfo.init in configuration. It records isVip into vip first, then forwards to
     * listeners, newest first, because registerIapResultChanged inserts at index 0.
     */
    private val iapResultChanged = object : IapResultChanged {
        override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
            vip = iapResult.isVip
            IapInfo.logger.debug("onIapResultChanged:$iapResult, purchaseInfo:$purchaseInfo")
            // 通知迭代处理
            for (listener in iapResultChangedList) {
                listener.onIapResultChanged(iapResult, purchaseInfo)
            }
        }
    }

    // Activity销毁时释放该Activity对应的回调
    internal val lifecycleCallback = BillingManagerLifecycleCallback()

    /**
     * Keys come from Activity.key(), which is localClassName, so two live instances of one
     * Activity class share the same entries and clear each other's blocks.
     */
    internal fun clearTargetContext(key: String) {
        purchaseResultBlockMap.remove(key)
        clientSetupFinishBlockMap.remove(key)
        clientSetupFailedBlockMap.remove(key)
        productDetailsQueryFinishBlockMap.remove(key)
        purchaseQueryFinishBlockMap.remove(key)
    }

    internal fun Activity.key(): String {
        return localClassName
    }

    /**
     * fromInit is set so that an earlier failed connect does not block this attempt, unlike calls
     * from queryProduct, restore or buySkuDetails.
     */
    internal fun initBilling(context: Context, userId: String) {
        if (!userReportDone) {
            userReport(userId)
        }
        initBillingClient(
            fromInit = true,
            setupFinishBlock = InitBillingConfigurationAction(context),
            setupFailedBlock = InitBillingRetry(context, userId)
        )
    }

    // 初始化或者更新BillingClient
    private fun initBillingClient(
        context: Context = IapInfo.context,
        key: String = "defaultInit",
        fromInit: Boolean = false,
        setupFinishBlock: (() -> Unit)?,
        setupFailedBlock: (() -> Unit)?
    ) {
        // Cleared at the start of each attempt so the reason describes only the latest failure.
        // Each early-failure branch below sets it before running blocks.
        clientSetupFailedBlockReason = ""
        // This check runs before the blocks are stored, so on failure only this call's failed
        // block runs, and blocks parked earlier stay in the maps.
        if (!isGooglePlayServiceReady(context)) {
            IapInfo.logger.debug("谷歌服务不可用 setupFailedBlock")
            IapInfo.iapEvent.onEvent("billing_google_service_not_available")
            clientSetupFailedBlockReason = "billing_google_service_not_available"
            setupFailedBlock?.invoke()
            return
        }
        // Every caller in this file uses the default key. A new call therefore replaces blocks
        // still waiting from an earlier call instead of adding to them.
        clientSetupFinishBlockMap[key] = setupFinishBlock ?: emptySetupBlock
        // 失败(比如未配置或无网络等)时调用块
        clientSetupFailedBlockMap[key] = setupFailedBlock ?: emptySetupBlock
        // While a connection is in flight, the blocks just stored wait for onConnectedResponse,
        // and no second connect starts.
        if (doingInitBillingClient) {
            IapInfo.logger.debug("正在初始化中")
            return
        }
        // Set before the remaining checks. Each branch below either clears it through a traversal
        // or leaves it set until billingCallback answers.
        doingInitBillingClient = true
        if (!isConfigReady) {
            IapInfo.logger.debug("初始化未完成 traversFailedBlockMap")
            clientSetupFailedBlockReason = "isConfigReady.not()"
            traversSetupFailedBlockMap()
            return
        }
        // An already connected client needs no reconnect. The parked finish blocks run
        // synchronously on the caller's thread.
        if (mBillingClient.isReady()) {
            IapInfo.logger.debug("BillingClient已完成 traversFinishedBlockMap")
            traversSetupFinishedBlockMap()
            return
        }
        if (!fromInit && mBillingClientDisconnect) {
            IapInfo.logger.debug("谷歌商店未连接 traversFailedBlockMap")
            clientSetupFailedBlockReason = "mBillingClientDisconnect"
            traversSetupFailedBlockMap()
            return
        }
        // The network check comes after the ready check, so a connected client still serves
        // callers while offline.
        if (!NetUtils.isConnected(context)) {
            IapInfo.sendEvent("IAP_no_Internet")
            IapInfo.logger.debug("网络连接失败 traversFailedBlockMap")
            clientSetupFailedBlockReason = "NetUtils.isConnected:false"
            traversSetupFailedBlockMap()
            return
        }

        // 注册生命周期监听
        registerLifecycleCallback(context)
        mBillingClient.removeBillingCallback(billingCallback)
        mBillingClient.startConnect(context, skuInfoList, billingCallback)
        IapInfo.logger.info("BillingClient请求连接")
    }

    /**
     * Only ConnectionResult.SUCCESS counts. Any other status, such as Play services missing or
     * needing an update, is treated as unavailable.
     */
    private fun isGooglePlayServiceReady(context: Context): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS
    }

    /**
     *  此次回调添加为一个全局变量
     */
    private val billingCallback = object : BillingCallback {
        // The success flag is only logged. The decision rests on isReady(), so a reported success
        // with a client that isn't ready still takes the failure path.
        override fun onConnectedResponse(success: Boolean) {
            IapInfo.logger.debug("谷歌商店连接" + (if (success) "成功" else "失败"))
            if (!mBillingClient.isReady()) {
                mBillingClientDisconnect = true
                IapInfo.logger.info("BillingClient未完成")
                traversSetupFailedBlockMap()
            } else {
                IapInfo.sendEvent("billing_connect_success")
                IapInfo.logger.info("BillingClient已完成")
                IapInfo.logger.debug("开始查询商品信息")
                // Finish blocks run right after the product query starts, so they can't count on
                // this query having filled productInfoMap.
                mBillingClient.syncProductInfo()  //刷新商品信息
                traversSetupFinishedBlockMap()
            }
        }

        // 商品详情列表返回
        override fun onProductDetailsResponse(productDetails: List<ProductInfo>?) {
            IapInfo.logger.debug("结束查询商品信息,商品数量:${productDetails?.size ?: 0}:谷歌商店返回")
            // Details are merged by productId, overwriting older entries. A null list leaves the
            // cache untouched, but listeners still receive null.
            productDetails?.forEach {
                productInfoMap[it.productId] = it
            }
            productDetailsQueryFinishBlockMap.forEach { (_, value) -> value?.invoke(productDetails) }
        }

        // 购买订阅成功回调
        override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
            // A success reaches result blocks with a null BillingResult.
            // purchaseResultBlockCallback treats a null result together with a non-null
            // PurchaseInfo as success.
            IapInfo.logger.info("购买成功: ${purchaseInfo.purchase}")
            mBillingClient.setEventAdjustSubsId(IapInfo.getPurchaseAdjustId())
            purchaseResultBlockMap.forEach { (_, value) ->
                value?.invoke(null, purchaseInfo.purchase, purchaseInfo)
            }
        }

        // 订阅查询回调
        override fun onQueryPurchasedResponse(purchases: List<PurchaseInfo>?) {
            IapInfo.logger.debug("结束查询已购订单,已查到:${purchases?.size ?: 0}个订单")
            purchases?.forEach {
                IapInfo.logger.debug("$it")
            }
            // A null reply keeps the previous owned list, while an empty list clears it. Listeners
            // are told in either case.
            purchases?.let {
                purchaseInfoList.clear()
                purchaseInfoList.addAll(it)
            }
            purchaseQueryFinishBlockMap.forEach { (_, value) -> value?.invoke(purchases) }
        }

        // 购买订阅失败回调
        override fun onPurchaseFailed(billingResult: BillingResult) {
            IapInfo.logger.info("购买失败: $billingResult")
            // Cancellation and other codes differ only in logging. Every failure goes to the
            // result blocks with a null purchase and null info.
            if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                IapInfo.logger.debug("取消购买")
            } else {
                IapInfo.logger.debug("购买失败,code:${billingResult.responseCode}, msg:${billingResult.debugMessage}")
            }
            purchaseResultBlockMap.forEach { (_, value) ->
                value?.invoke(billingResult, null, null)
            }
        }
    }

    // 单次检测
    private suspend fun requestServerRestore(purchase: PurchaseInfo, from: String): Boolean {
        val orderId = purchase.orderId
        IapInfo.logger.info("开始请求服务器恢复订单 orderId:$orderId")
        // A missing or empty orderId returns false before any server call or consumption.
        if (orderId.isNullOrEmpty()) {
            IapInfo.logger.info("请求服务器恢复订单 订单为空")
            return false
        }
        val iapSyncUserInfoResponse = BillingServerManager.instance.requestRestoreOrder(
            orderId,
            purchase.purchaseToken,
            purchase.productId,
            IapInfo.userId
        )

        // A null response counts as a failed request. It is reported as status responseNull, and
        // the purchase is not consumed.
        if (iapSyncUserInfoResponse == null) {
            IapInfo.logger.info("结束请求服务器恢复订单:请求失败 orderId:$orderId")
            IapInfo.sendEvent(
                "IAPVipServerRestore",
                mutableMapOf(
                    "from" to from,
                    "orderId" to orderId,
                    "productId" to purchase.productId,
                    "status" to "responseNull"
                )
            )
            return false
        } else {
            val infoMap = mutableMapOf(
                Pair("isVip", iapSyncUserInfoResponse.vip.toString()),
                Pair(
                    "expireTime",
                    iapSyncUserInfoResponse.expireTime.toString()
                ),
                Pair(
                    "validOrder",
                    iapSyncUserInfoResponse.validOrder.toString()
                ),
                Pair(
                    "validOrderType",
                    iapSyncUserInfoResponse.validOrderType.toString()
                ),
                Pair(
                    "productId",
                    iapSyncUserInfoResponse.productId.toString()
                ),
                Pair(
                    "status",
                    "validOrder:${iapSyncUserInfoResponse.validOrder}"
                ),
                "from" to from
            )

            // Consumption and the membership update run whenever the server answered, whatever its
            // validOrder value says.
            Billing.instance.consumePurchase(purchase, BillingManagerRequestServerRestore)
            val iapSyncUserInfoResult = iapSyncUserInfoResponse.toIapSyncUserInfoResponse()
            IapInfo.logger.debug("onIapResultChanged回调来源:请求服务器恢复订单")
            // Listeners hear of the new result before setIapResult stores it.
            IapInfo.iapResultChanged?.onIapResultChanged(iapSyncUserInfoResult, purchase)
            IapInfo.setIapResult(iapSyncUserInfoResult)

            IapInfo.sendEvent("IAPVipServerRestore", infoMap)
            //请求服务器订单完成
            BillingServerManager.instance.requestCompleteOrder(purchase.orderId, from)
            IapInfo.logger.info("结束请求服务器恢复订单:订单 orderId:$orderId")
            // Returns the vip flag as it stands at this point, not a field read from the server
            // response.
            return vip
        }
    }

    private fun registerLifecycleCallback(context: Context) {
        if (everRegisterActivityLifecycleCallbacks) {
            return
        }
        if (context is Activity) {
            context.application.registerActivityLifecycleCallbacks(lifecycleCallback)
            everRegisterActivityLifecycleCallbacks = true
        }
        if (context is Application) {
            context.registerActivityLifecycleCallbacks(lifecycleCallback)
            everRegisterActivityLifecycleCallbacks = true
        }
    }

    /**
     * Observer监听器方式
     */
    internal fun purchaseProduct(
        key: String,
        productId: String,
        activity: FragmentActivity,
        iapGradeStrategy: IapGradeStrategy?,
        resultBlock: ((BillingResult?, Purchase?, PurchaseInfo?) -> Unit)?
    ) {
        // When the client isn't connected, this returns without recording or calling resultBlock.
        if (!mBillingClient.isReady()) {
            IapInfo.logger.info("mBillingClient未完成")
            return
        }
        // Clearing happens before the product lookup, so an unknown productId still replaces the
        // old listener even though no purchase starts.
        purchaseResultBlockMap.clear()     // 只维护一个监听
        purchaseResultBlockMap[key] = resultBlock ?: emptyPurchaseResultBlock
        // Only products already cached by onProductDetailsResponse can be bought. iapGradeStrategy
        // is passed to launchPurchase unchanged.
        val productInfo = productInfoMap[productId]
        if (productInfo == null) {
            IapInfo.logger.info("购买失败:无法获取商品信息")
            return
        }
        IapInfo.logger.info("开始购买商品:$productInfo")
        mBillingClient.launchPurchase(activity, productId, iapGradeStrategy)
    }

    // 购买结果回调
    internal fun purchaseResultBlockCallback(
        skuId: String,
        openFrom: String,
        dismissLoading: () -> Unit,
        verifyFinish: (PurchaseInfo?) -> Unit,
        verifyFailed: (PurchaseInfo?) -> Unit,
        purchaseFailed: ((responseCode: Int?) -> Unit)?
    ): (BillingResult?, Purchase?, PurchaseInfo?) -> Unit = { billingResult, _, purchaseInfo ->
        if (billingResult != null || purchaseInfo == null) {
            // Any non-null BillingResult means failure, even when info is present. For example, a
            // USER_CANCELED reply calls purchaseFailed with that code and then hides the loading.
            // A null result with null info passes null as the code.
            purchaseFailed?.invoke(billingResult?.responseCode)
            dismissLoading()
        } else {
            // Verification runs on IO. Afterwards dismissLoading and exactly one of verifyFinish
            // or verifyFailed run on the main thread.
            GlobalScope.launch(Dispatchers.IO) {
                val verified = verifyPurchaseInfoByService(purchaseInfo, openFrom)
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    if (verified) verifyFinish(purchaseInfo) else verifyFailed(purchaseInfo)
                }
            }
        }
    }

    /**
     * 获取Sku商品列表
     */
    fun queryProduct(
        activity: FragmentActivity,
        callback: ((List<ProductInfo>?) -> Unit)
    ) {
        // callback is reached through BillingManagerQueryProduct or
        // BillingManagerQueryProductFailed once the connection attempt settles.
        initBillingClient(
            context = activity,
            setupFinishBlock = BillingManagerQueryProduct(activity, callback),
            setupFailedBlock = BillingManagerQueryProductFailed(callback)
        )
    }

    /**
     * 查询已购商品
     */
    internal fun queryPurchasedSubsProduct(
        key: String,
        callback: (List<PurchaseInfo>?) -> Unit
    ) {
        // Unlike the setup path, a client that isn't ready makes this return without ever calling
        // callback.
        if (!mBillingClient.isReady()) {
            IapInfo.logger.debug("查询已购订单失败: BillingClient未完成")
            return
        }
        IapInfo.logger.debug("开始查询已购订单")
        // Registered before the sync starts so that onQueryPurchasedResponse finds it when the
        // reply arrives.
        purchaseQueryFinishBlockMap[key] = callback
        mBillingClient.syncPurchaseList()
    }

    /**
     * Empties every keyed map and detaches billingCallback, so a reply still in flight reaches no
     * caller block.
     */
    private fun release() {
        purchaseResultBlockMap.clear()
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
        productDetailsQueryFinishBlockMap.clear()
        purchaseQueryFinishBlockMap.clear()
        mBillingClient.removeBillingCallback(billingCallback)
    }

    /**
     * Resets the in-flight flag first, then runs every failed block and empties both maps. Each
     * parked pair fires once, and the finish blocks are discarded.
     */
    private fun traversSetupFailedBlockMap() {
        doingInitBillingClient = false
        clientSetupFailedBlockMap.forEach {
            it.value?.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    /**
     * Success counterpart of the traversal above: finish blocks run and failed blocks are
     * discarded.
     */
    private fun traversSetupFinishedBlockMap() {
        doingInitBillingClient = false
        clientSetupFinishBlockMap.forEach {
            it.value?.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    internal fun userReport(userId: String, retryCnt: Int = 0) {
        // Gives up once retryCnt reaches 5, so tries numbered 0 through 4 are allowed. retryCnt is
        // forwarded to both the server request and userReportCallback.
        if (retryCnt >= 5) {
            IapInfo.logger.info("同步用户信息达到重试上线，不再重试")
            return
        }
        // userReportDoing is set here and not cleared in this method. Later calls return early
        // until something else resets it.
        if (userReportDoing) {
            IapInfo.logger.info("正在同步用户信息中")
            return
        }
        userReportDoing = true
        BillingServerManager.instance.requestSyncUserInfo(
            userId, { userReportCallback(userId, retryCnt, it) }, retryCnt
        )
    }

    internal fun restore(
        activity: FragmentActivity,
        defaultLaunch: Boolean,
        openFrom: String = "default",
        enableToast: Boolean = IapInfo.enableRestoreHintToast,
        restoreFailed: (() -> Unit)? = null,
        restoreSuccess: ((List<PurchaseInfo>?) -> Unit)? = null,
        noProductRestore: (() -> Unit)? = null,
    ) {
        // The start event is sent before the connection attempt, so it appears even when setup
        // then fails.
        IapInfo.sendEvent(
            "IAPVipServerRestore",
            mutableMapOf(
                "from" to openFrom,
                "status" to "start"
            )
        )

        initBillingClient(
            context = activity,
            setupFinishBlock = BillingManagerRestore(
                activity,
                restoreSuccess,
                openFrom,
                noProductRestore,
                defaultLaunch,
                enableToast
            ),
            setupFailedBlock = BillingManagerRestoreFailed(
                defaultLaunch,
                enableToast,
                activity,
                restoreFailed,
                openFrom
            )
        )
    }

    fun retryFailedOrder(
        activity: FragmentActivity,
        orderId: String,
        openFrom: String,
        verifyFinish: (PurchaseInfo?) -> Unit,
        verifyFailed: () -> Unit,
        showLoading: Boolean = true
    ) {
        // Created and shown before work moves to IO, since a dialog has to be shown from the main
        // thread.
        var dialog: IapLoadingDialog? = null
        if (showLoading) {
            dialog = IapLoadingDialog(activity)
            dialog.show()
        }

        GlobalScope.launch(Dispatchers.IO) {
            // Fully qualified so that it reaches the top-level retryFailedOrder of this package
            // instead of recursing into this method.
            com.android.library.common.billinglib.data.retryFailedOrder(
                orderId,
                openFrom,
                { dismissLoadingDialog(dialog) },
                verifyFinish,
                verifyFailed
            )
        }
    }

    /**
     * Products that BillingUtil.isInappCmType marks are checked by CreditsGrantUtils and logged on
     * the main thread. Every other product goes through requestServerRestore.
     */
    suspend fun verifyPurchaseInfoByService(purchaseInfo: PurchaseInfo, from: String): Boolean {
        return if (BillingUtil.isInappCmType(skuInfoList, purchaseInfo.productId)) {
            val result = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, from)
            withContext(Dispatchers.Main) {
                verifyPurchaseLog(result, purchaseInfo, from)
            }
            result
        } else {
            requestServerRestore(purchaseInfo, from)
        }
    }

    /**
     * A duplicate registration is ignored. New listeners go to the front, so they are notified
     * first.
     */
    fun registerIapResultChanged(iapResultChanged: IapResultChanged) {
        if (!iapResultChangedList.contains(iapResultChanged)) {
            iapResultChangedList.add(0, iapResultChanged)
        }
    }

    fun unRegisterIapResultChanged(iapResultChanged: IapResultChanged) {
        iapResultChangedList.remove(iapResultChanged)
    }

    fun restorePurchases(
        activity: FragmentActivity,
        openFrom: String,
        restoreSuccess: ((List<PurchaseInfo>?) -> Unit)? = null,
        restoreFailed: (() -> Unit)? = null,
        noProductRestore: (() -> Unit)? = null,
    ) {
        // Passes defaultLaunch as false and leaves enableToast at its default from
        // IapInfo.enableRestoreHintToast.
        restore(
            activity, false, openFrom,
            restoreFailed = restoreFailed,
            restoreSuccess = restoreSuccess,
            noProductRestore = noProductRestore
        )
    }

    /**
     * 购买方法,传入购买SkuId，来源，成功回调，失败回调
     * 支持一次性购买和订阅购买,showLoading(展示loading),
     * IapGrade(仅用于订阅类商品，传入订阅类型，一次性购买null)
     */
    fun buySkuDetails(
        activity: FragmentActivity,
        skuId: String,
        openFrom: String,
        verifyFinish: (PurchaseInfo?) -> Unit,
        verifyFailed: (PurchaseInfo?) -> Unit,
        purchaseFailed: ((responseCode: Int?) -> Unit)? = null,
        showLoading: Boolean = true,
        iapGrade: IapGrade? = null
    ) {
        // Offline callers get a toast and no callbacks at all, not even purchaseFailed.
        if (!NetUtils.isConnected(activity)) {
            ToastWrapper.showLongToast(activity, R.string.str_network_error)
            return
        }
        initBillingClient(
            context = activity,
            setupFinishBlock = BuySkuDetailsAction(
                showLoading,
                activity,
                iapGrade,
                skuId,
                openFrom,
                verifyFinish,
                verifyFailed,
                purchaseFailed
            ),
            setupFailedBlock = BuySkuDetailsSetupFailedAction(purchaseFailed, skuId, openFrom)
        )
    }

    fun appendSkuInfoList(skuList: List<SkuInfo>) {
        // Cached details are dropped only when Billing reports that the list changed. Fresh
        // details arrive with the next product query.
        if (Billing.instance.appendSkuList(skuList)) {
            IapInfo.logger.debug("新增商品id成功，清空已查询商品信息缓存")
            productInfoMap.clear()
        }
    }

    fun configuration(
        context: Context,
        skuList: List<SkuInfo>,
        userId: String,  //用户id
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        iStorage: IapStorage? = null
    ): Boolean {
        // An empty userId returns false before any state changes, leaving isConfigReady as it was.
        if (userId.isEmpty()) {
            IapInfo.logger.debug("userId不能为空:${userId}")
            return false
        }
        // Stored as a copy, so later changes to the caller's list don't reach skuInfoList.
        skuInfoList = mutableListOf<SkuInfo>().apply {
            addAll(skuList)
        }
        val storage = iStorage ?: DefaultStorage(context)
        IapInfo.init(context, userId, dioInfo, iapEvent, storage, iapResultChanged)
        val billing = Billing.instance
        billing.setDebug(BuildConfig.inner)
        billing.setHost(dioInfo.host)
        billing.setFirebaseId(userId)
        // isConfigReady must be true before initBilling, or initBillingClient fails the parked
        // blocks. userReportDone is reset so that each configuration reports the user again.
        isConfigReady = true
        userReportDone = false
        initBilling(context, userId)
        // hashCode of this singleton is sent with the event to tell instances apart.
        IapInfo.sendEvent(
            "billing_configuration_success",
            "billingIns",
            hashCode().toString()
        )
        return true
    }

    /** Each of these queries the purchases through Billing and answers the store's response code. */
    internal fun queryPurchaseManagerInBackground(checkRegion: Boolean = true): Int =
        mBillingClient.queryPurchasesInBackground()

    internal fun queryPurchaseLockGerCountry(lock: Boolean): Int = mBillingClient.queryPurchasesInBackground()

    internal fun queryPurchaseLockWhiteCountry(lock: Boolean): Int = mBillingClient.queryPurchasesInBackground()

    fun getProductInfoById(skuId: String): ProductInfo? {
        return productInfoMap[skuId]
    }

    /**
     * Returns the live synchronized list, not a copy. A later purchase query replaces its contents
     * in place.
     */
    fun getAllPurchaseInfo(): MutableList<PurchaseInfo> {
        return purchaseInfoList
    }

    /**
     * Returns the live cache, which appendSkuInfoList may clear and product replies may overwrite.
     */
    fun getAllProductInfoMap(): MutableMap<String, ProductInfo> {
        return productInfoMap
    }

    /**
     * Reflects the last IapResult seen by iapResultChanged and is false until one arrives.
     */
    fun isVip(): Boolean {
        return vip
    }

    /**
     * Written by initBillingClient on each early failure. It stays empty when the failure comes
     * from the connect reply instead.
     */
    var clientSetupFailedBlockReason = ""

    /**
     * Reads the client state on each access rather than caching it.
     */
    val isReady: Boolean
        get() = Billing.instance.isReady()

    /**
     * isConfigReady becomes true in configuration and is never set back to false in this file.
     */
    val isEverConfigReady: Boolean
        get() = isConfigReady
}
