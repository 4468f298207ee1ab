/*
 * Ties billing work to activity lifecycle events. Creation triggers a one-time automatic restore,
 * and resume retries restores with a growing interval and reloads product and purchase data when
 * the two whitelist flags disagree. Destruction clears per-activity state and saves purchases
 * still awaiting verification. All shared state lives in BillingManager, and both resume and
 * autoRestore write restoreTime, so the resume interval counts from whichever restore started
 * last.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils

import androidx.fragment.app.FragmentActivity

import com.adjust.sdk.Adjust
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.toJsonString

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class BillingManagerLifecycleCallback : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Every created activity goes through autoRestore, which itself rejects
        // non-FragmentActivity contexts and reports the skip as an event.
        autoRestore(activity)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        if (Billing.instance.currentAdjustAdId == null) {
            IapInfo.logger.info("界面onResume设置adjust adid")
            Billing.instance.adjustAdId = Adjust.getAdid()
        }
        val billingReady = BillingManager.mBillingClient.isReady()
        if (billingReady) {
            val currentTime = System.currentTimeMillis()
            // A restore runs only for a FragmentActivity resumed at least restoreOffsetTime after
            // the last restore.
            if (activity is FragmentActivity && currentTime - BillingManager.restoreTime >= BillingManager.restoreOffsetTime) {
                IapInfo.logger.info(
                    "界面(${activity.javaClass.simpleName})onResume 满足restore条件" +
                            "(上一次restore时间与现在间隔>=${BillingManager.restoreOffsetTime})"
                )
                BillingManager.restoreTime = System.currentTimeMillis()
                // Each restore started here doubles the wait before the next one, capped at ten
                // minutes: an offset of 4 minutes becomes 8, then 10, and stays at 10.
                BillingManager.restoreOffsetTime = (BillingManager.restoreOffsetTime * 2).coerceAtMost(DateUtils.MINUTE_IN_MILLIS * 10)
                BillingManager.restore(activity, false, "onResumeOffset", false)
            } else {
                IapInfo.logger.info(
                    "界面(${activity.javaClass.simpleName})onResume 不满足restore条件" +
                            "(上一次restore时间与现在间隔>=${BillingManager.restoreOffsetTime})"
                )
            }
        } else {
            IapInfo.logger.info(
                "界面(${activity.javaClass.simpleName})onResume 不满足restore条件(billingReady:$billingReady)"
            )
        }

        // The refresh below also needs a ready client, so an unready client ends the call after
        // the log above.
        if (!billingReady) return

        GlobalScope.launch(Dispatchers.IO) {
            if (BillingUtil.shouldUseLocalCache()) {
                // The refresh runs only when exactly one of the channel and response whitelist
                // checks is true. The product map is cleared first, so BillingManagerQueryProduct
                // finds it empty and syncs instead of answering from old entries while the four
                // queries reload in-app and subscription data.
                if ((BillingUtil.isWhiteGoogleChannel() && !BillingUtil.isWhiteGoogleResponse())
                    || (!BillingUtil.isWhiteGoogleChannel() && BillingUtil.isWhiteGoogleResponse())
                ) {
                    if (!BillingManager.productInfoMap.isNullOrEmpty()) {
                        BillingManager.productInfoMap.clear()
                    }
                    BillingManager.mBillingClient.queryInAppProductInfoInBackground()
                    BillingManager.mBillingClient.queryInAppPurchaseInfoInBackground()
                    BillingManager.mBillingClient.queryVipSubsProductInfoInBackground()
                    BillingManager.mBillingClient.queryVipSubsPurchaseInfoInBackground()
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // key() is an extension declared inside BillingManager, so the run block brings it into
        // scope.
        BillingManager.clearTargetContext(BillingManager.run { activity.key() })
        // 兜底保存尚未处理完的订单
        if (BillingManager.cachedPurchaseInfoList.isEmpty()) {
            return
        }
        // Entries still in the list have not finished verification in PurchaseResultBlockCallback,
        // which removes them once verification returns. Each one is saved as JSON through
        // saveFailedOrder.
        BillingManager.cachedPurchaseInfoList.forEach { it ->
            IapInfo.saveFailedOrder(it.toJsonString())
        }
    }

    /**
     * When true, autoRestore does not query and only reports the skip.
     */
    @Volatile
    var everRestoreWhenLaunch = false

    /**
     * This is set before the coroutine launches, so a repeated autoRestore call returns early.
     */
    @Volatile
    var autoRestoring = false

    /**
     * Starts one background chain of purchase queries and reports its codes in an
     * IAPVipServerRestore event. The from value names the caller in every event.
     */
    fun autoRestore(activity: Context, from: String = "onActivityCreated") {
        val shouldAutoRestore = !everRestoreWhenLaunch && activity is FragmentActivity
        if (!shouldAutoRestore) {
            IapInfo.sendEvent(
                event = "IAPVipServerRestore", eventMap = mutableMapOf(
                    "from" to from,
                    "everRestoreWhenLaunch" to everRestoreWhenLaunch.toString(),
                    "isFragAct" to (activity is FragmentActivity).toString(),
                    "status" to "autoRestoreUnable"
                )
            )
            IapInfo.logger.debug("everRestoreWhenLaunch = ${everRestoreWhenLaunch}, context is FragmentActivity = ${activity is FragmentActivity}")
            IapInfo.logger.info("条件不满足触发自动恢复:${from}")
            return
        }
        if (autoRestoring) return
        autoRestoring = true
        // Stamping restoreTime here makes onActivityResumed wait a full restoreOffsetTime after
        // this restore before it runs its own.
        BillingManager.restoreTime = System.currentTimeMillis()
        GlobalScope.launch(Dispatchers.IO) {
            val logMap: MutableMap<String, String> = mutableMapOf(
                "from" to from,
                "everRestoreWhenLaunch" to everRestoreWhenLaunch.toString(),
                "isFragAct" to (activity is FragmentActivity).toString()
            )
            // UNKNOW is what the event reports if the first query throws before returning a code.
            var requestCode = BillingManager.UNKNOW

            try {
                // Each later branch overwrites requestCode, so finalProQueryCode holds the last
                // query that ran. When both whitelist checks are true, a region-locked query
                // replaces the first code, and inner-app availability picks which one.
                requestCode = BillingManager.queryPurchaseManagerInBackground()
                logMap["proQueryCode"] = requestCode.toString()
                if (BillingUtil.isWhiteGoogleResponse() && BillingUtil.isWhiteGoogleChannel()) {
                    requestCode = if (BillingUtil.isInnerAppAvailable()) {
                        BillingManager.queryPurchaseLockGerCountry(true).also {
                            logMap["isWhiteGoogleResp1"] = it.toString()
                        }
                    } else {
                        BillingManager.queryPurchaseLockWhiteCountry(false).also {
                            logMap["isWhiteGoogleResp2"] = it.toString()
                        }
                    }
                }
                // 非白/权限访问国家的情况下
                if (!BillingUtil.isWhiteGoogleResponse()) {
                    // Without a whitelist response, local-cache mode uses the country-locked
                    // query; otherwise the manager query is repeated with region checking turned
                    // off.
                    requestCode = if (BillingUtil.shouldUseLocalCache()) {
                        BillingManager.queryPurchaseLockGerCountry(false).also {
                            logMap["isWhiteGoogleResp3"] = it.toString()
                        }
                    } else {
                        BillingManager.queryPurchaseManagerInBackground(checkRegion = false)
                            .also {
                                logMap["isWhiteGoogleResp4"] = it.toString()
                            }
                    }
                }
                logMap["finalProQueryCode"] = requestCode.toString()
            } catch (e: Exception) {
                // A thrown query leaves finalProQueryCode unset, but the event below is still sent
                // with the codes logged so far.
                e.printStackTrace()
            }

            logMap["time"] = System.currentTimeMillis().toString()
            logMap["status"] = "autoRestore"
            IapInfo.sendEvent(event = "IAPVipServerRestore", eventMap = logMap)
        }
    }
}
