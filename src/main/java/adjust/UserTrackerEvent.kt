/*
 * Sends one "user_tracker" analytics event built from an attribution result, either through
 * UniversalTracker or straight to Firebase Analytics, as GlobalConfig.useTracker selects.
 */
package adjust

import android.os.Bundle
import attribution.AttributionConfig
import attribution.AttributionData
import com.google.firebase.analytics.FirebaseAnalytics
import com.cydelor.moblie.universal_track.bean.EventDataCreator
import common.GlobalConfig
import kotlinx.coroutines.delay
import logging.AppLogs
import logging.LogSwitch
import app.track.UniversalTracker

internal suspend fun trackUserEvent(attributionBean: AttributionData?) {
    // Suspends for 1000 ms before anything is sent; a null bean still waits and then sends
    // nothing.
    delay(1000)
    attributionBean?.let {
        // Only non-null fields become parameters; example: a bean with only channelId "fb" gives
        // {channel_id=fb}.
        val params = mutableMapOf<String, String>()
        it.campaignId?.let { campaignId -> params["campaign_id"] = campaignId }
        it.channelId?.let { channelId -> params["channel_id"] = channelId }
        it.groupId?.let { groupId -> params["group_id"] = groupId }
        it.resId?.let { resId -> params["res_id"] = resId }

        val eventName = "user_tracker"
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("OnEvent", "onEvent = $eventName")
        if (GlobalConfig.useTracker) {
            UniversalTracker.getInstance().trackFirebase(
                EventDataCreator.createFireBaseEventData(eventName, 0.0, null, null, null, params)
            )
        } else {
            val bundle = Bundle()
            // An empty map still leads to an event, logged with an empty bundle.
            if (params.isNotEmpty()) {
                for (key in params.keys) {
                    bundle.putString(key, params[key])
                }
            }
            FirebaseAnalytics.getInstance(GlobalConfig.application).logEvent(eventName, bundle)
        }
    }
}
