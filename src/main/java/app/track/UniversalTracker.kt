/*
 * Validates events and commands, then hands them to ChannelManager, holding events in a temporary
 * list until the event service reports a connection. While ready is false, trackEvent queues each
 * event on a worker pool, which appends it to tempStoreEvents. The connect callback sets ready,
 * and its setter schedules a replay of that list on the pool. The replay runs flushTempEvents
 * under the list's lock, and later ready-time calls to trackEvent schedule another replay if
 * entries remain. init must run first, because the lateinit config is read whenever channels need
 * registering.
 */
package app.track

import android.text.TextUtils
import android.app.Application
import com.cydelor.moblie.universal_track.service.EventProcessManager
import ipc.ConnectListener
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.bean.TempStoreEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class UniversalTracker private constructor() {
    private lateinit var universalConfig: UniversalConfig;

    @Volatile
    var ready = false
        /**
         * Only the connect callback sets this, and switching it to true schedules a replay of
         * events stored while not ready.
         */
        private set(value) {
            field = value
            if (field) {
                flushTempStore()
            }
        }

    /**
     * Set only inside flushTempEvents while that method holds the list's lock. flushTempStore
     * reads it without the lock, so it skips scheduling a second replay while one is running.
     */
    @Volatile
    private var flushing = false;  // the indicate is we are flushing temp stored event.

    private var executor: ThreadPoolExecutor? = null
    /**
     * Holds events while not ready; every add and every replay synchronize on this list itself.
     */
    private val tempStoreEvents: MutableList<TempStoreEvent> = ArrayList()
    private var globalListeners: MutableList<TrackListener> = ArrayList()

    private object UniversalTrackerHolder {
        val instance = UniversalTracker()
    }

    init {
        initExecutor()
    }

    companion object {
        fun getInstance(): UniversalTracker {
            return UniversalTrackerHolder.instance
        }

        /**
         * Replays stored events with isTempStoreEvent set, so a replayed trackEvent does not
         * schedule yet another flush. The list is cleared only after every event is sent. If one
         * throws, for example on a !! with a null tag or data, the loop stops, the list stays as
         * it was, and the next flush starts again from its first entry.
         */
        private fun flushTempEvents(tracker: UniversalTracker) {
            synchronized(tracker.tempStoreEvents) {
                tracker.flushing = true
                try {
                    if (tracker.tempStoreEvents.size > 0) {
                        for (event in tracker.tempStoreEvents) {
                            val eventChannelTag = event.eventChannelTag!!
                            val eventData = event.eventData!!
                            tracker.trackEvent(
                                eventChannelTag, eventData, true
                            )
                            TrackLogger.warn(
                                "UniversalTracker",
                                "trackEvent tempStore event : $event"
                            )
                        }
                        tracker.tempStoreEvents.clear()
                    }
                } catch (ignored: Throwable) {
                    TrackLogger.warn(
                        "UniversalTracker",
                        "trackEvent tempStore event with exception: " + ignored.message
                    )
                } finally {
                    tracker.flushing = false
                }
            }
        }
    }

    /**
     * Starts the tracker: events go to the channels once the event service has connected; if
     * connecting fails, the channels are registered in this process instead.
     */
    fun init(application: Application, config: UniversalConfig) {
        // The config is assigned before the service starts, so the connect and downgrade callbacks
        // find it set.
        universalConfig = config
        ChannelManager.getInstance().isolateProcessEnabled = true
        EventProcessManager.instance.init(application, connectionCallback, onDowngrade)
        EventProcessManager.instance.bindApplication()
    }

    fun addGlobalListener(listener: TrackListener) {
        globalListeners.add(listener)
    }

    private fun initExecutor() {
        val threadFactory: ThreadFactory = TrackThreadFactory()
        // The pool has 4 core threads, at most 8, a 7-second idle timeout and a 50-slot queue.
        // With 4 tasks busy, new tasks wait in the queue until it holds 50, and then up to 4 more
        // threads start. A 59th task in flight therefore runs on the calling thread under
        // CallerRunsPolicy.
        executor = ThreadPoolExecutor(
            4,
            8,
            7,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(50),
            threadFactory,
            ThreadPoolExecutor.CallerRunsPolicy()
        )
    }

    /**
     * When ready, this registers channels on demand if the tag is unknown, sends the event,
     * notifies global listeners, and then schedules a replay of stored events. A tag that neither
     * registered channel reports is still logged and dropped by ChannelManager after the
     * registration.
     */
    fun trackEvent(eventChannelTag: String, eventData: EventData, isTempStoreEvent: Boolean = false) {
        if (TextUtils.isEmpty(eventChannelTag) || TextUtils.isEmpty(eventData.eventKey)) {
            TrackLogger.warn(
                "UniversalTracker",
                "trackEvent  error : eventChannelTag or eventKey can not be empty"
            )
            return
        }
        if (!ready) {
            postTrackEvent(eventChannelTag, eventData)
            return
        }
        val channelManager = ChannelManager.getInstance()
        if (!channelManager.isChannelRegistered(eventChannelTag)) {
            channelManager.registerIsolateProcessChannels(universalConfig)
        }
        channelManager.trackEvent(eventChannelTag, eventData)
        notifyGlobalListeners(eventChannelTag, eventData)
        if (!isTempStoreEvent) {
            flushTempStore()
        }
    }

    /**
     * Goes straight to ChannelManager, skipping the readiness check, on-demand registration,
     * listeners and the temp store, so it reaches only channels already registered.
     */
    fun trackEventDirect(eventChannelTag: String, eventData: EventData) {
        if (TextUtils.isEmpty(eventChannelTag) || TextUtils.isEmpty(eventData.eventKey)) {
            TrackLogger.warn(
                "UniversalTracker",
                "trackEvent  error : eventChannelTag or eventKey can not be empty"
            )
            return
        }
        ChannelManager.getInstance().trackEvent(eventChannelTag, eventData)
    }

    /**
     * Unlike trackEvent, this does not wait for readiness; it dispatches the command at once,
     * after registering channels if the tag is unknown.
     */
    fun exeCommend(commendChannelTag: String, commendData: CommendData) {
        if (TextUtils.isEmpty(commendChannelTag) || TextUtils.isEmpty(commendData.exeCommend)) {
            TrackLogger.warn(
                "UniversalTracker",
                "exeCommend " + " error : commendChannelTag or exeCommend can not be empty"
            )
            return
        }
        val channelManager = ChannelManager.getInstance()
        if (!channelManager.isChannelRegistered(commendChannelTag)) {
            channelManager.registerIsolateProcessChannels(universalConfig)
        }
        channelManager.dispatchCommend(commendChannelTag, commendData)
    }

    fun exeCommendDirect(commendChannelTag: String, commendData: CommendData) {
        if (TextUtils.isEmpty(commendChannelTag) || TextUtils.isEmpty(commendData.exeCommend)) {
            TrackLogger.warn(
                "UniversalTracker",
                "trackEvent  error : eventChannelTag or eventKey can not be empty"
            )
            return
        }
        ChannelManager.getInstance().dispatchCommend(commendChannelTag, commendData)
    }

    /**
     * use [UniversalTracker.trackEvent]
     */
    fun trackAdjust(eventData: EventData) {
        // Uses a fixed tag and takes the full trackEvent path, including temp storage while not
        // ready.
        trackEvent("Adjust", eventData)
    }

    /**
     * use [UniversalTracker.trackEvent]
     */
    fun trackFirebase(eventData: EventData) {
        trackEvent("FireBase", eventData)
    }

    /**
     * use [UniversalTracker.trackEvent]
     */
    fun trackFacebook(eventData: EventData) {
        trackEvent("FaceBook", eventData)
    }

    private fun notifyGlobalListeners(eventChannelTag: String, eventData: EventData) {
        try {
            // A listener that throws ends the loop, so the listeners after it miss this event;
            // only Exception is caught.
            for (listener in globalListeners) {
                listener.onEvent(eventChannelTag, eventData)
            }
        } catch (e: Exception) {
            TrackLogger.warn(
                "UniversalTracker",
                "notifyGlobalTrackListener with error : " + e.message
            )
        }
    }

    private fun flushTempStore() {
        // Both checks run without the list lock; if a replay is already in progress or the list is
        // empty, nothing is scheduled.
        if (!flushing && !tempStoreEvents.isEmpty()) {
            if (executor != null) {
                executor!!.execute {
                    flushTempEvents(
                        this@UniversalTracker
                    )
                }
            }
        }
    }

    private var connectionCallback = object : ConnectListener {
        override fun onServiceConnected() {
            TrackLogger.info("UniversalTracker", "UT event process Connected")
            ready = true
            // Fails fast when the tracker has not been configured yet.
            val config = universalConfig
        }
    }

    /**
     * Registers channels in this process but leaves ready false. trackEvent therefore keeps
     * storing events, while trackEventDirect and the command methods reach these channels.
     */
    private var onDowngrade: (Throwable) -> Unit = { _ ->
        TrackLogger.warn("UniversalTracker", "downGrade use normal mode")
        val channelManager = ChannelManager.getInstance()
        channelManager.registerIsolateProcessChannels(universalConfig)
    }

    /**
     * The append happens on a pool thread, so the caller returns before the event is stored.
     * Events from several calls may be stored out of call order.
     */
    private fun postTrackEvent(eventChannelTag: String, eventData: EventData) {
        if (executor != null) {
            executor!!.execute {
                synchronized(tempStoreEvents) {
                    tempStoreEvents.add(TempStoreEvent(eventChannelTag, eventData))
                }
                // Readiness may have come while this event waited, after its replay found nothing.
                if (ready) flushTempStore()
                TrackLogger.warn(
                    "UniversalTracker",
                    "UniversalTracker not ready restore to temp : $eventData"
                )
            }
        }
    }


    /**
     * Names each new thread with a counter that starts at 1 and goes up by one per thread.
     */
    private class TrackThreadFactory : ThreadFactory {
        private val threadCount = AtomicInteger(1)
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "UniversalTracker_Thread #" + threadCount.getAndIncrement())
        }
    }
}
