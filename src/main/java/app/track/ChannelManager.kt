/*
 * Holds one process-wide table of tracking channels, keyed by the name each channel reports, and
 * routes events and commands to them by tag. getInstance returns the single instance, which a
 * holder object creates on first use. Channels enter the table only through
 * registerIsolateProcessChannels. trackEvent and dispatchCommend look up the tag, and they log and
 * drop the call when the tag is empty or unknown.
 */
package app.track

import android.text.TextUtils
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import cb.Channel
import db.FacebookTrackChannel
import db.FirebaseTrackChannel
import java.util.concurrent.ConcurrentHashMap

class ChannelManager private constructor() {
    /**
     * The concurrent map lets threads look up and register channels without a lock. An initial
     * capacity of 3 with load factor 1 fits a few channels before any resize.
     */
    private val channels: ConcurrentHashMap<String, Channel> = ConcurrentHashMap(3, 1f)

    @Volatile
    var isolateProcessEnabled = false

    fun isChannelRegistered(channelTag: String): Boolean {
        return channels.containsKey(channelTag)
    }

    fun dispatchCommend(commendChannelTag: String, commendData: CommendData) {
        if (TextUtils.isEmpty(commendChannelTag)) {
            TrackLogger.error("UniversalTracker", "Invalid params: commendChannelTag can not be empty")
            return
        }
        val channel = channels[commendChannelTag]
        if (channel == null) {
            TrackLogger.error(
                "UniversalTracker",
                "Invalid params: no channelImp with tag $commendChannelTag"
            )
            return
        }
        channel.executeCommand(commendData)
    }

    /**
     * Each call builds new instances of both channel classes and stores each under the name it
     * reports, replacing any channel already held under that name.
     */
    fun registerIsolateProcessChannels(universalConfig: UniversalConfig) {
        with(FacebookTrackChannel()) {
            initContext(universalConfig)
            channels[getChannelName()] = this
        }
        with(FirebaseTrackChannel()) {
            initContext(universalConfig)
            channels[getChannelName()] = this
        }
        TrackLogger.error("UniversalTracker", "registerIsolateProcessTrackChannel finish")
    }

    fun trackEvent(channelTag: String, eventData: EventData) {
        if (TextUtils.isEmpty(channelTag)) {
            TrackLogger.error("UniversalTracker", "Invalid params: channelTag can not be empty")
            return
        }
        val channel = channels[channelTag]
        if (channel == null) {
            TrackLogger.error("UniversalTracker", "Invalid params: no channelImp with tag $channelTag")
            return
        }
        channel.trackEvent(eventData)
    }

    companion object {
        fun getInstance(): ChannelManager {
            return ChannelManagerHolder.manager
        }
    }

    private object ChannelManagerHolder {
        val manager = ChannelManager()
    }
}
