/*
 * Holds process-wide billing state in one singleton: configuration set by init, the cached VIP
 * result, and a persisted list of failed orders. init must run before any member that reads
 * context, dioInfo or iStorage, since those are lateinit. The VIP result is written through to
 * storage under one key and read back by callback, converting an older JSON field layout first.
 * Failed orders are kept in storage as a JSON array of order strings; reads go through
 * getFailedOrder's callback and every write replaces the whole list. Event methods forward to the
 * IapEvent passed to init.
 */
package com.android.library.common.billinglib

import android.annotation.SuppressLint
import android.content.Context

import com.android.library.common.billinglib.data.IapResult
import com.android.library.common.billinglib.data.LocalVipStateData
import com.android.library.common.billinglib.gson.GsonUtil

import util.SdkInitializer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmName

@SuppressLint("StaticFieldLeak")
object IapInfo{
    @JvmField
    var useOldQueryProduct: Boolean = false
    /**
     * Cached VIP result returned by getIapResult(); set by setIapResult or, while still null,
     * loaded from storage by iapResultInit.
     */
    internal var localVipStateData: IapResult? = null
    private var iapResult: IapResult? = null
    lateinit var context: Context
        private set
    private lateinit var dioInfo: DioInfo
    private const val IS_VIP = "is_vip"
    lateinit var iStorage: IapStorage
        private set
    var iapResultChanged: IapResultChanged? = null
    var packageName = ""
        private set
    var iapEvent: IapEvent = EmptyIapEvent()
        private set
    private var purchaseAdjustId = ""
    private var host = ""
    var userId = ""
        private set
    var enableRestoreHintToast = true

    var obfuscatedProfileIdVersionPrefix: String? = null
    var logger = Logger()
        private set

    private  const val PLANT_FORM = "1"
    /**
     * Built once on first access and never rebuilt, so it keeps userId, packageName and language
     * as they were then; reading it before init throws because context and dioInfo are lateinit.
     */
    val defaultRequestParams: Map<String, String> by lazy{
        mutableMapOf(
            "version" to SdkInitializer.getVersionCode(context).toString(),
            "cp" to packageName,
            "platform" to PLANT_FORM,
            "userId" to userId,
            "language" to dioInfo.language,)
    }

    /**
     * Null is ignored, so this never clears the stored result; a non-null value updates the cache
     * and is saved as JSON under IS_VIP.
     */
    fun setIapResult(value: IapResult?) {
        if (value == null) return
        this.localVipStateData = value
        iStorage.putString(IS_VIP, GsonUtil.toJsonString(value))
        iapResult = value
    }

    fun getIapResult(): IapResult? = localVipStateData

    /**
     * 读取本地保存的结果，旧格式数据会先转换为新格式再保存
     */
    private fun getIapResult(callBack: (IapResult?)->Unit) {
        // The saved string arrives through the storage callback, so the result reaches the caller
        // only from inside it.
        iStorage.getString(
            IS_VIP, ""
        ) {
            if (it != null) {
                // Old-format data must first parse as LocalVipStateData; its field names are then
                // rewritten by plain text replacement, the converted string is saved back and
                // parsed as IapResult. Data that fails that parse yields null and stays
                // unconverted.
                if (it.contains("isUserServerMode")) {
                    var data: LocalVipStateData?=null
                    GsonUtil.parseObject(it, LocalVipStateData::class.java)?.let { data = it }
                    if (data != null) {
                        val data2 = it.replace("isVip", "vip").replace("isUserServerMode", "hasVipRecord")
                        iStorage.putString(IS_VIP, data2)
                        callBack(GsonUtil.parseObject(data2, IapResult::class.java))
                    } else {
                        callBack(null)
                    }

                } else {
                    callBack(GsonUtil.parseObject(it, IapResult::class.java))
                }
            } else {
                callBack(GsonUtil.parseObject(it, IapResult::class.java))
            }
        }
    }

    fun iapResultInit() {
        // Loads only when nothing is cached, so a value set earlier by setIapResult is not
        // overwritten; until the callback runs, getIapResult() still returns null.
        if (localVipStateData == null) {
            getIapResult { localVipStateData = it }
        }
    }

    fun init(
        context: Context,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        iStorage: IapStorage,
        vipStateChanged: IapResultChanged? = null){
        this.userId = userId
        IapInfo.context = context
        packageName = IapInfo.context.packageName
        this.dioInfo = dioInfo
        this.iapEvent = iapEvent
        this.iStorage = iStorage
        iapResultChanged = vipStateChanged
    }

    fun setLogLevel(logLevel: LogLevel) {
        logger.setLogLevel(logLevel)
    }

    fun getHost(): String = dioInfo.host

    /**
     * 将订单加入失败订单列表
     * @param orderString String
     */
    fun saveFailedOrder(orderString: String) {

        // New orders go to the front: with a stored list [a, b], saving c writes [c, a, b]; an
        // order already present is left alone, and a missing list starts a new one.
        getFailedOrder {
            if (it == null) {
                saveFailedOrderList(mutableListOf(orderString))
            }else if (!it.contains(orderString)) {
                logger.debug("add retry order : $orderString")
                saveFailedOrderList(mutableListOf(orderString).apply{addAll(it)})
            }
        }
    }

    /**
     * 从失败订单列表中查找指定订单号的购买信息，找不到时回调 null
     * @param orderId String
     * @param callBack Function1<PurchaseInfo?, Unit>
     */
    fun getFailedOrderPurchaseInfo(orderId: String, callBack: (PurchaseInfo?)->Unit) {
        getFailedOrder {
            // Entries are parsed one by one; the first whose orderId matches is returned and the
            // rest are skipped, while unparsable entries are passed over.
            it?.forEach { string ->

                val item = string.toPurchaseInfo()
                if (item?.orderId == orderId){
                    callBack(item)
                    return@getFailedOrder
                }
            }
            // Reached when the list is null or no entry matches.
            callBack(null)
        }
    }

    fun logPurchase(purchaseInfo: PurchaseInfo, openFrom: String) {
        iapEvent.logPurchase(openFrom, purchaseInfo)
    }

    private const val SP_KEY_FAILED_ORDER = "sp_key_failed_order"
    fun getFailedOrder(callBack: (List<String>?)->Unit) {
        iStorage.getString(
            SP_KEY_FAILED_ORDER, ""
        ){
            // A null stored string is parsed as an empty string.
            callBack(GsonUtil.parseArray(it?: "", String::class.java))
        }
    }

    private fun saveFailedOrderList(newOrderList: List<String>) {
        iStorage.putString(SP_KEY_FAILED_ORDER, GsonUtil.toJsonString(newOrderList))
    }

    fun deleteFailedOrders(
        orderStrings: List<String>,
        orderString: List<String>
    ) {
        // Filters the list passed in instead of rereading storage, so [a, b, c] with orderString
        // [b] saves [a, c]; runCatching swallows any exception from filtering, logging or saving.
        runCatching {
            // 直接从失败订单列表中删除已处理的订单
            val newFailedOrderList = orderStrings.filter { order ->
                order !in orderString
            }

            logger.info("从失败订单列表中删除已校验成功的订单")
            saveFailedOrderList(newFailedOrderList)
        }
    }
    fun deleteFailedOrder(orderId: String) {
        // Keeps only entries that parse and have a different orderId; nothing is saved when the
        // stored list is null.
        getFailedOrder { list ->
            list?.filter { item ->
                // 无法解析的订单同样被移除
                val info = item.toPurchaseInfo() ?: return@filter false
                if (info.orderId == orderId) {
                    logger.debug("delete retry order orderId : ${info.orderId} ")
                    return@filter false
                }
                true
            }?.let { it1 -> saveFailedOrderList(it1) }
        }

    }

    fun getDioInfo(): DioInfo = dioInfo

    fun sendEvent(event: String, key: String, value: String) {
        iapEvent.onEvent(event, mutableMapOf(key to value))
    }

    fun sendEvent(event: String, eventMap: Map<String, String>) {
        iapEvent.onEvent(event, eventMap)
    }

    /**
     * Needed because both Map overloads erase to the same JVM signature.
     */
    @JvmName("sendEventOfValues")
    fun sendEvent(event: String, eventMap: Map<String, Any?>) {
        // Each value goes through toString, so a null value is sent as the text "null".
        iapEvent.onEvent(event, eventMap.mapValues { it.value.toString() })
    }

    fun sendEvent(event: String) {
        iapEvent.onEvent(event)
    }

    /**
     * Read from the IapEvent given to init, not from the private purchaseAdjustId field.
     */
    fun getPurchaseAdjustId(): String = iapEvent.purchaseAdjustId


}
