/*
 * Verifies a purchase with the billing server through BillingServerManager, retrying failed
 * requests, and reports each step through IapInfo events and its logger. A valid order updates the
 * stored purchase result, notifies the iapResultChanged listener, removes the order from IapInfo's
 * failed-order list and asks the server to complete it. An invalid order returns false without
 * retrying. A null response or a thrown exception saves the serialized order to that failed-order
 * list, waits three seconds and tries again, for up to five attempts. The entry point suspends for
 * these delays, so it must run in a coroutine.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.toJsonString
import kotlinx.coroutines.delay

object CreditsGrantUtils {

    /**
     * Builds a failure event map and sends it as server_grant_credits_failed, using an empty
     * string when the exception or its message is null or empty.
     */
    private fun sendFirebaseMsg(type: String, orderInfo: String, isVip: String, e: Exception?) {
        val exception = when {
            e?.message.isNullOrEmpty() -> {
                ""
            }

            else -> {
                e?.message
            }
        }

        val map = mutableMapOf<String, Any?>(
            "type" to type,
            "orderInfo" to orderInfo,
            "isVip" to isVip,
            "exception" to exception
        )

        IapInfo.sendEvent("server_grant_credits_failed", map)
    }


    /**
     * 校验订单
     * @param from 校验来源
     */
    suspend fun requestVerifyPurchaseOrder(purchaseInfo: PurchaseInfo, from: String): Boolean {
        //加入sdk内置埋点
        IapInfo.logger.info("开始Android订单校验")
        IapInfo.logger.info("订单校验参数 ${purchaseInfo}")
        // These shared keys are copied with putAll into each step event map, so every event
        // carries the order id, product id, step and source without this map being changed.
        val baseEventInfo = mutableMapOf<String, String>()
        baseEventInfo["orderId"] = purchaseInfo.orderId
        baseEventInfo["productId"] = purchaseInfo.productId
        baseEventInfo["step"] = "IapPurchaseStep3"
        baseEventInfo["from"] = from
        IapInfo.sendEvent("IapVerifyOrderStep1", baseEventInfo)
        // Counts failed attempts; only a null response or an exception increments it, so the loop
        // runs at most five times, with retryCount 0 through 4.
        var retryCount = 0
        //失败了  最多重试5次
        while (retryCount < 5) {
            IapInfo.logger.info("第${retryCount}次订单校验 orderId:${purchaseInfo.orderId}")
            try {
                //requestResult 订单校验的服务返回值
                val requestResult = BillingServerManager.instance
                    .requestVerifyPurchaseOrder(purchaseInfo)
                // The pair holds the server response first and an error text second; the text is
                // used only as errorText in the failure events below.
                if (requestResult.first != null) {
                    val response: IapVerifyOrderResponse = requestResult.first!!
                    val isVip: Boolean = response.vip
                    // validOrder alone decides success; in either branch, vip only feeds the event
                    // data.
                    if (response.validOrder) {
                        //加入sdk内置埋点
                        val sendInfo =
                            mutableMapOf("isVip" to "$isVip", "expireTime" to "${response.expireTime}")
                        sendInfo.putAll(baseEventInfo)
                        sendInfo["state"] = "service requestResult is validOrder:true"
                        sendInfo["retryCount"] = "$retryCount"
                        IapInfo.sendEvent("IapVerifyOrderStep2", sendInfo)
                        // 将当次订单校验置为成功
                        val iapInfo = response.toIapSyncUserInfoResponse()
                        IapInfo.logger.debug("onIapResultChanged回调来源:订单校验}")
                        // The listener receives the new result before setIapResult stores it, and
                        // the call is skipped when no listener is set.
                        IapInfo.iapResultChanged?.onIapResultChanged(iapInfo, purchaseInfo)
                        IapInfo.setIapResult(iapInfo)

                        IapInfo.sendEvent(
                            "IAPVipStatePurchaseSaved",
                            mutableMapOf(
                                "isVip" to "${response.vip}",
                                "expireTime" to "${response.expireTime}",
                                "from" to from
                            )
                        )
                        // These calls run after the result is stored; if deleting the order or
                        // requestCompleteOrder throws, the catch below treats it as a failed
                        // attempt, saves the order again and verifies once more.
                        IapInfo.deleteFailedOrder(purchaseInfo.orderId)
                        IapInfo.logger.info("删除重试订单 orderId:${purchaseInfo.orderId}")
                        BillingServerManager.instance
                            .requestCompleteOrder(purchaseInfo.orderId, from)
                        IapInfo.logger.info("订单校验成功 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                        // 后端校验成功后，通知业务层，用户已经付费成功
                        return true
                    } else {
                        //加入sdk内置埋点
                        val sendInfo =
                            mutableMapOf("isVip" to "$isVip", "expireTime" to "${response.expireTime}")
                        sendInfo.putAll(baseEventInfo)
                        sendInfo["state"] = "service requestResult is validOrder:false"
                        sendInfo["retryCount"] = "$retryCount"
                        IapInfo.sendEvent("IapVerifyOrderStep2", sendInfo)
                        IapInfo.logger.info("订单校验失败:无效订单 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                        //订单校验不通过 也算是完成了整个校验
                        IapInfo.sendEvent(
                            "IAPValidOrderFailed",
                            mutableMapOf("from" to from, "orderId" to purchaseInfo.orderId)
                        )
                        IapInfo.sendEvent(
                            "IAPValidOrderPurchaseError",
                            mutableMapOf<String, Any?>(
                                "errorDesc" to "validOrderFailed",
                                "errorText" to (requestResult.second ?: "validOrderFailed"),
                                "retryCount" to "$retryCount",
                                "orderId" to purchaseInfo.orderId,
                                "from" to from
                            )
                        )
                        // An order the server rejects ends verification at once: it is not saved
                        // for retry and the loop does not continue.
                        return false
                    }
                } else {
                    //加入sdk内置埋点
                    val sendInfo = mutableMapOf<String, String>()
                    sendInfo.putAll(baseEventInfo)
                    sendInfo["state"] = "service requestResult is null"
                    sendInfo["retryCount"] = "$retryCount"
                    IapInfo.sendEvent("IapVerifyOrderStep2", sendInfo)
                    IapInfo.logger.info("订单校验失败:请求结果为空 orderId:${purchaseInfo.orderId}")
                    IapInfo.saveFailedOrder(purchaseInfo.toJsonString())
                    IapInfo.logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                    // retryCount is incremented before the error events, so they report 1 for the
                    // first failure, while the Step2 event above reported 0.
                    retryCount++
                    IapInfo.sendEvent(
                        "IAPValidOrderResultNull", mutableMapOf(
                            "from" to from,
                            "retryCount" to "${retryCount}"
                        )
                    )
                    IapInfo.sendEvent(
                        "IAPVerifyAndroidPurchaseError",
                        mutableMapOf<String, Any?>(
                            "errorDesc" to "requestResult is null",
                            "errorText" to (requestResult.second ?: "requestResult is null"),
                            "retryCount" to "$retryCount",
                            "orderId" to purchaseInfo.orderId,
                            "from" to from
                        )
                    )
                    // Pauses three seconds before the next attempt, so five null responses in a
                    // row cost about 15 seconds plus request time.
                    delay(3000)
                }
            } catch (e: Exception) {
                //加入sdk内置埋点
                val sendInfo = mutableMapOf("errorDesc" to e.message.orEmpty())
                sendInfo.putAll(baseEventInfo)
                sendInfo["state"] = "service requestResult catch exception"
                sendInfo["retryCount"] = "$retryCount"
                IapInfo.sendEvent("IapVerifyOrderStep2", sendInfo)
                // Here the wait comes before saving the order and incrementing the counter, unlike
                // on the null-response path.
                delay(3000)
                IapInfo.logger.info("订单校验失败:发生异常 orderId:${purchaseInfo.orderId}")
                IapInfo.saveFailedOrder(purchaseInfo.toJsonString())
                IapInfo.logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                retryCount++
                val errorInfo = mutableMapOf<String, Any?>(
                    "errorDesc" to e.message.orEmpty(),
                    "errorText" to e.message.orEmpty(),
                    "orderId" to purchaseInfo.orderId,
                    "retryCount" to "$retryCount",
                    "from" to from
                )
                // Both events get the same map, which carries the incremented retryCount.
                IapInfo.sendEvent("IAPValidOrderError", errorInfo)
                IapInfo.sendEvent("IAPValidOrderPurchaseError", errorInfo)
            }
        }
        //加入sdk内置埋点
        val sendInfo = mutableMapOf<String, String>()
        sendInfo.putAll(baseEventInfo)
        sendInfo["state"] = "service requestResult retryCount atMax end"
        sendInfo["retryCount"] = "$retryCount"
        IapInfo.sendEvent("IapVerifyOrderStep2", sendInfo)
        IapInfo.logger.info("订单校验第${retryCount - 1}次失败 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
        return false
    }
}
