/*
 * Supplies a Facebook attribution result, parsed from an app link URI, to one callback. init
 * stores the callback and sets up the Facebook SDK if the feature is enabled. It then reloads a
 * cached result and, on a first install that has not fetched yet, requests the deferred app link.
 * checkActivityIntent later reads the link carried by an opened activity. Both paths save a parsed
 * result under the source key and end in notifyCallback, which passes facebookBean at most once,
 * so a bean changed afterwards is seen only by code that reads the field.
 */
package adjust

import android.app.Activity
import android.app.Application
import attribution.AttributionConfig
import attribution.AttributionData
import com.facebook.applinks.AppLinkData
import com.google.gson.Gson
import common.AppContextHolder
import common.SharedPrefs
import logging.AppLogs
import logging.LogSwitch
import com.facebook.FacebookSdk
import app.storage.Storage

internal class FacebookSource : AttributionSource() {
    /**
     * Holds the parsed result, or null when nothing was cached or parsed; it can still change
     * after the callback has fired.
     */
    var facebookBean: AttributionData? = null
    private lateinit var block: (AttributionData?) -> Unit
    /**
     * Set once the callback has run; NaturalUserConfig reads it to decide whether this source is
     * done.
     */
    var callbackInvoked = false

    fun isBeanMissing(): Boolean = facebookBean == null

    fun init(callback: (AttributionData?) -> Unit, context: Application) {
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("FacebookSource", "init")
        this.block = callback
        val appContext = AppContextHolder.current()
        if (appContext != null) {
            if (AttributionConfig.instance().settings().facebookEnabled()) {
                // SDK setup runs only when the SDK is not already initialized, so a repeated init
                // does not set it up again.
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(appContext)
                    FacebookSdk.setAutoInitEnabled(true)
                    FacebookSdk.fullyInitialize()
                }
                // The cache key matches source, which is the key written after a successful
                // parse, so a result stored on an earlier run is reloaded here.
                val channelString = Storage.getStore().getString("FacebookSource", "")
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("FacebookSource", "cache channelString :$channelString")
                if (!channelString.isNullOrEmpty()) {
                    try {
                        facebookBean = Gson().fromJson(channelString, AttributionData::class.java)
                    } catch (e: Exception) {
                        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).error("FacebookSource", "fromJson :$e")
                    }
                }
                // Written as true as soon as the deferred fetch answers, whatever it returns, so
                // the fetch is not requested again on a later launch.
                val hasFetch = Storage.getStore().getBoolean("hasFetch", false)
                // Deferred app link data is only fetched once, on a first install
                if (appContext.isFirstInstall() && !hasFetch) {
                    // When this branch is skipped, init itself does not call notifyCallback; the
                    // callback then waits for checkActivityIntent.
                    AppLinkData.fetchDeferredAppLinkData(appContext) { appLinkData ->
                        SharedPrefs.put(appContext, "hasFetch", true)
                        // Unlike checkActivityIntent, this path keeps and saves any parsed channel
                        // without checking for "fb".
                        if (appLinkData != null && appLinkData.targetUri != null) {
                            val targetUri = appLinkData.targetUri
                            if (targetUri != null) {
                                facebookBean = parseAttribution(targetUri)
                                val channelJson = Gson().toJson(facebookBean)
                                SharedPrefs.put(appContext, source, channelJson)
                                notifyCallback()
                            }
                        } else {
                            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("FacebookSource", "fetchDeferredAppLinkData no linkdata")
                            notifyCallback()
                        }
                    }
                }
            } else {
                notifyCallback()
            }
        } else {
            notifyCallback()
        }
    }

    override val source: String = "FacebookSource"

    fun checkActivityIntent(activity: Activity) {
        val hasFetch = SharedPrefs.readHasFetch(activity)
        val targetUri = activity.intent.data
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("FacebookSource", "onCreate targetUri = $targetUri activity = ${activity.componentName}")
        // On a first install this path is skipped until the deferred fetch has answered, so an
        // activity opened meanwhile leaves the callback pending.
        if (!activity.isFirstInstall() || hasFetch) {
            val tempAppLinkData = AppLinkData.createFromActivity(activity)
            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("FacebookSource", "onCreate appLinkData = $tempAppLinkData")
            if (tempAppLinkData != null && tempAppLinkData.targetUri != null) {
                val targetUri = tempAppLinkData.targetUri!!
                facebookBean = parseAttribution(targetUri)
                val channel = facebookBean?.channelId
                // Example: a link parsed to channelId "google" clears facebookBean, dropping even
                // a bean loaded from the cache in init, and the callback fires with null; only
                // "fb" is kept and saved.
                if (channel != "fb") {
                    facebookBean = null
                    notifyCallback()
                    return
                }
                val channelJson = Gson().toJson(facebookBean)
                SharedPrefs.put(activity, source, channelJson)
                notifyCallback()
            } else {
                notifyCallback()
            }
        }
    }

    private fun notifyCallback() {
        // Makes the callback one-shot across init, the deferred fetch and every activity; later
        // calls still update facebookBean but return here.
        if (callbackInvoked) return
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("FacebookSource", "response facebookBean = $facebookBean")
        // The flag is set before the block runs, so when the block reaches
        // NaturalUserConfig.notifyIfAllReady this source already counts as done.
        callbackInvoked = true
        block.invoke(facebookBean)
    }
}
