/*
 * Sends tracked events to Firebase Analytics and turns "add_user_property" commands into user
 * properties. initContext must run first to obtain the analytics instance. Both handlers catch
 * every Exception and write it to the error log, so a failure drops that one event or command
 * without reaching the caller.
 */
package db

import app.track.TrackLogger
import app.track.UniversalConfig
import android.os.Bundle
import android.os.Process
import android.util.Log
import cb.Channel
import com.google.firebase.analytics.FirebaseAnalytics
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

class FirebaseTrackChannel : Channel {
    /**
     * Read before initContext, it throws an exception that the surrounding try blocks catch and
     * log.
     */
    lateinit var mFireBaseAnalytics: FirebaseAnalytics
    override fun initContext(universalConfig: UniversalConfig) {
        mFireBaseAnalytics = FirebaseAnalytics.getInstance(universalConfig.context)
    }
    override fun executeCommand(commend: CommendData) {
        try {
            // Any other command name changes nothing but is still written to the debug log.
            if (commend.exeCommend == "add_user_property") {
                val bundle = commend.commendData
                if (bundle != null && bundle.size() > 0) {
                    // Each value is read with getString, so a non-String value is passed on as
                    // null.
                    for (key in bundle.keySet()) mFireBaseAnalytics.setUserProperty(
                        key,
                        bundle.getString(key)
                    )
                }
            }
            TrackLogger.debug(
                "UniversalTracker",
                "FirebaseTrackChannel execute commend  :${commend}---- pid : ${Process.myPid()}"
            )
            TrackLogger.debug("FireBaseState", "execute commend :${commend}---- pid : ${Process.myPid()}")
        } catch (e: Exception) {
            Log.e("UniversalTracker", "FirebaseTrackChannel  ${e.message}")
        }
    }
    override fun trackEvent(eventData: EventData) {
        try {
            // A null eventKey throws here, and the catch below logs it, so the event is dropped.
            // Null event data is sent as an empty Bundle.
            mFireBaseAnalytics.logEvent(
                eventData.eventKey!!,
                eventData.eventData ?: Bundle()
            )
            TrackLogger.debug(
                "UniversalTracker",
                "FirebaseTrackChannel receive event :${eventData}---- pid : ${Process.myPid()}"
            )
            TrackLogger.debug("FireBaseState", "receive event :${eventData}---- pid : ${Process.myPid()}")
        } catch (e: Exception) {
            Log.e("UniversalTracker", "FirebaseTrackChannel  ${e.message}")
        }

    }
    override fun getChannelName(): String {
        return "FireBase"
    }
}
