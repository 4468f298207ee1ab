/*
 * Callback that the tracker invokes with each event it routes while ready.
 */
package app.track

import com.cydelor.moblie.universal_track.bean.EventData

interface TrackListener {
    fun onEvent(eventChannelTag: String, eventData: EventData)
}
