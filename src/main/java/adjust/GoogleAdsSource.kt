/*
 * Supplies a Google attribution result, read from a deep link stored in a dedicated preferences
 * file, to one callback. init reads the stored link at once, or after a 10 second delay if none is
 * stored yet. parseDeepLink turns the link into googleBean and ends in notifyCallback on every
 * path. The done flag both cancels the delayed read and makes the callback one-shot. prefsListener
 * reparses whenever the "deeplink" key changes, which updates googleBean even after the callback
 * has fired.
 */
package adjust

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import attribution.AttributionConfig
import attribution.AttributionData
import common.AppContextHolder
import logging.AppLogs
import logging.LogSwitch

internal class GoogleAdsSource : AttributionSource() {
    var googleBean: AttributionData? = null
    private var callback: ((AttributionData?) -> Unit)? = null
    /**
     * Cached by getPrefs on first use; NaturalUserConfig.release unregisters prefsListener from
     * it, and the field is null if init never reached getPrefs.
     */
    var prefs: SharedPreferences? = null
    /**
     * True once the callback has fired; NaturalUserConfig reads it as this source's readiness.
     */
    var done = false
    val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("GoogleAdsSource", "Deep link changed")
        if ("deeplink" == key) {
            val deeplinkCache = sharedPreferences.getString(key, null)
            // The stored long is decoded as the bit pattern of a double, and the value is only
            // logged.
            val cTime = java.lang.Double.longBitsToDouble(sharedPreferences.getLong("timestamp", 0))
            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("GoogleAdsSource", "Deep link retrieved: $deeplinkCache cTime = $cTime")
            parseDeepLink(deeplinkCache)
        }
    }

    fun isBeanMissing(): Boolean = googleBean == null

    private fun getPrefs(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs = context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    fun init(callback: (AttributionData?) -> Unit, context: Application) {
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("GoogleAdsSource", "init")
        this.callback = callback
        val appContext = AppContextHolder.current()
        if (appContext != null) {
            if (AttributionConfig.instance().settings().googleEnabled()) {
                val deeplinkCache = getPrefs(appContext).getString("deeplink", null)
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("GoogleAdsSource", "Deep link deeplinkCache: $deeplinkCache")
                if (deeplinkCache.isNullOrEmpty()) {
                    // Nothing cached yet: read the deep link again after 10 seconds
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Skips the reread if a result was already delivered in the meantime, for
                        // example through prefsListener.
                        if (!done) {
                            val cachedDeeplink = getPrefs(appContext).getString("deeplink", null)
                            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("GoogleAdsSource", "Deep link deeplinkCache after 10s: $cachedDeeplink")
                            // A link that is still empty yields a null bean, so the callback fires
                            // after about 10 seconds even when no deep link exists.
                            parseDeepLink(cachedDeeplink)
                        }
                    }, 10000)
                } else {
                    parseDeepLink(deeplinkCache)
                }
            } else {
                notifyCallback()
            }
        } else {
            notifyCallback()
        }
    }

    override val source: String = "GoogleAdsSource"

    private fun parseDeepLink(deeplink: String?) {
        try {
            // The return still runs the finally block, so an empty link reports null instead of
            // leaving the callback pending.
            if (deeplink.isNullOrEmpty()) {
                googleBean = null
                return
            }
            val uri = Uri.parse(deeplink)
            val data = parseAttribution(uri)
            // Example: a link whose parsed channelId is "facebook" gives a null bean; only
            // "google" is kept.
            if (data.channelId == "google") {
                googleBean = data
            } else {
                googleBean = null
            }
        } catch (e: Exception) {
            (if (AttributionConfig.instance().settings().logEnabled()) AppLogs.active else AppLogs.silent).error("GoogleAdsSource", "dealSpData error ${e.message}")
            googleBean = null
        } finally {
            notifyCallback()
        }
    }

    private fun notifyCallback() {
        if (done) return
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("GoogleAdsSource", "response googleBean = $googleBean")
        done = true
        callback?.invoke(googleBean)
    }
}
