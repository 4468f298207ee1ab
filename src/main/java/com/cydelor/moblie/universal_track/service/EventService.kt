/*
 * Serves the event-tracking binder. onCreate builds the EventBinder and broadcasts a start action
 * carrying this process's pid, and onDestroy broadcasts a destroy action, both restricted to the
 * app's own package. Calls arriving through the binder are validated and then handed to
 * UniversalTracker in the process running this service.
 */
package com.cydelor.moblie.universal_track.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import android.text.TextUtils
import app.track.TrackLogger
import app.track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import ipc.IEventProcessManager

internal class EventService : Service() {

    /**
     * Built in onCreate and returned by onBind, so every client gets this same instance.
     */
    private var binder: IEventProcessManager.EventProcessStub? = null
    override fun onBind(intent: Intent): IBinder? {
        TrackLogger.error("UniversalTracker", "EventService onBind  return Binder $binder")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        TrackLogger.error("UniversalTracker", "EventService Now created")
        binder = EventBinder()
        val intent = Intent()
        intent.action = "gx.action.process.event.start"
        intent.putExtra("pid", Process.myPid())
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        TrackLogger.error("UniversalTracker", "EventService Destroyed")
        val intent = Intent()
        intent.action = "gx.action.process.event.destroy"
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    internal inner class EventBinder : IEventProcessManager.EventProcessStub() {
        override fun trackEvent(eventChannelTag: String?, eventData: EventData?) {
            // Calls with an empty tag, null data or an empty eventKey are logged and dropped. This
            // guarantees the !! below sees a non-empty tag.
            if (TextUtils.isEmpty(eventChannelTag) || eventData == null || TextUtils.isEmpty(eventData.eventKey)) {
                TrackLogger.error(
                    "UniversalTracker",
                    "Invalid params eventChannelTag or eventData or eventKey is null"
                )
                return
            }
            val tracker = UniversalTracker.getInstance()
            tracker.trackEventDirect(eventChannelTag!!, eventData)
        }

        override fun exeCommend(commendChannelTag: String?, commendData: CommendData?) {
            // Same guard for commands: an empty tag, null data or an empty exeCommend is logged
            // and ignored.
            if (TextUtils.isEmpty(commendChannelTag) || commendData == null || TextUtils.isEmpty(
                    commendData.exeCommend
                )
            ) {
                TrackLogger.error(
                    "UniversalTracker",
                    "Invalid params commendChannelTag or commendData or exeCommend is null"
                )
                return
            }
            val tracker = UniversalTracker.getInstance()
            tracker.exeCommendDirect(commendChannelTag!!, commendData)
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        TrackLogger.info("UniversalTracker", "onStartCommand EventService onStartCommand")
        // The two flags are OR-ed, and since START_STICKY is 1 and START_REDELIVER_INTENT is 3, 3
        // or 1 gives 3. The value returned therefore equals START_REDELIVER_INTENT.
        return Service.START_REDELIVER_INTENT or Service.START_STICKY
    }
}
