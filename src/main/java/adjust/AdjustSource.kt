/*
 * Resolves Adjust install attribution and hands it to a callback, possibly more than once. With no
 * application context, or with attribution disabled in settings, it reports Organic at once.
 * Otherwise it replays a cached JSON copy from Storage, then registers a local broadcast receiver
 * that builds fresh data, caches it under the same key and calls the callback again. If
 * UniversalTracker is ready, it also asks the tracker to fetch attribution.
 */
package adjust

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import common.AppContextHolder
import attribution.AttributionConfig
import attribution.AttributionData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.cydelor.moblie.universal_track.bean.AdjustAttributionBean
import com.cydelor.moblie.universal_track.bean.CommendData
import logging.AppLogs
import logging.LogSwitch
import app.storage.Storage
import app.track.UniversalTracker

class AdjustSource : AttributionSource() {
    override val source: String
        get() = "AdjustSource"

    /**
     * Latest known attribution, null until init or a broadcast sets it; hasAttribution and
     * isOrganic read it.
     */
    var attribution: AttributionData? = null

    fun init(block: (attribution: AttributionData) -> Unit, application: Application) {

        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent)
            .info("AdjustSource", "init")

//      cache the attribution
        AppContextHolder.current()?.let { application ->

            if (!AttributionConfig.instance().settings().enabled()) {
                // Disabled attribution returns before the cache is read or a receiver is
                // registered, so the callback fires once with Organic.
                attribution = AttributionData(
                    "Organic",
                    null,
                    null,
                    null,
                    source
                )
                block(attribution!!)
                return
            }

            // source equals the "AdjustSource" key the receiver writes, so a value saved on an
            // earlier launch is replayed before any new broadcast.
            val channelString = Storage.getStore().getString(source, "")
            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent)
                .info("AdjustSource", "cache channelString :$channelString")
            channelString?.takeIf { it.isNotEmpty() }?.apply {
                // A malformed cached string is only logged; attribution keeps its earlier value
                // and the receiver is still registered.
                try {
                    attribution = Gson().fromJson(this, AttributionData::class.java)
                    attribution?.let {
                        block(it)
                    }
                } catch (e : Exception) {
                    (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent)
                        .error("AdjustSource", "fromJson :$e")
                }
            }


            val filter = IntentFilter().apply {
                addAction("gx.action.adjust_attribution_changed")
            }
            // In this branch, application is the value from AppContextHolder, not the init
            // parameter.
            val receiver = AdjustAttributionReceiver(application, this) {
                block(it)
            }
            LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter)
            val universalTracker = UniversalTracker.getInstance()
            if (universalTracker.ready) {
                universalTracker.exeCommend("Adjust", CommendData().apply {
                    exeCommend = "fetch_attribution"
                })
            }
            return
        }

        // No application context: fall back to Organic
        attribution = AttributionData(
            "Organic",
            null,
            null,
            null,
            source
        )
        block(attribution!!)

    }



    fun hasAttribution(): Boolean {
        return attribution != null
    }

    /**
     * A missing attribution counts as organic, so before init sets a value, isOrganic() is true
     * while hasAttribution() is false.
     */
    fun isOrganic(): Boolean {
        return attribution?.let {
            it.channelId == "Organic"
        } ?: true
    }


    /**
     * Turns an attribution broadcast into AttributionData, stores it on the AdjustSource and in
     * Storage, then passes it to the callback.
     */
    class AdjustAttributionReceiver(
        private val application: Application,
        private val adjustSource: AdjustSource,
        private val block: (attribution: AttributionData) -> Unit,
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // Accepts only intents addressed to this app's package that carry an
                // adjustAttribution extra; a null intent is ignored without logging.
                if (intent.getPackage() == application.packageName && intent.extras?.get("adjustAttribution") != null) {
                    val adjustAttribution =
                        (intent.extras?.get("adjustAttribution") as AdjustAttributionBean)
                    (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).info(
                        adjustSource.source,
                        "onGetAdjustAttribution:$intent"
                    )
                    // network goes in the first position, the one parseAttribution fills from
                    // channel_id, so an "Organic" network makes isOrganic true.
                    adjustSource.attribution = AttributionData(
                        adjustAttribution.network,
                        adjustAttribution.campaign,
                        adjustAttribution.adgroup,
                        adjustAttribution.creative,
                        adjustSource.source
                    )

                    val channelTypeStringAdjust = Gson().toJson(adjustSource.attribution)
                    channelTypeStringAdjust?.apply {
                        // Storage errors are swallowed, so the callback still runs when persisting
                        // fails.
                        try {
                            Storage.getStore()
                                .putString("AdjustSource", channelTypeStringAdjust)
                        } catch (e : Exception) {

                        }
                    }
                    adjustSource.attribution?.apply {
                        block(this)
                    }
                } else {
                    (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent)
                        .info(adjustSource.source, "Broadcast received but adjustAttribution is null.")
                }
            }
        }
    }
}
