/*
 * Robolectric tests of the event tracker, checked mostly through the messages it logs under the
 * tags FirebaseAnalytics, AppEventsLogger and UniversalTracker; ShadowLog starts empty in each
 * test. The tests run a_ to f_ in name order against the shared UniversalTracker instance, and
 * each test after a_ first runs pending work with Dart.idle. Events come from event() or
 * EventDataCreator and enter through the tracker's calls, the event service's binder, or a fresh
 * bind of the application.
 */
package app.track

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Process
import app.Dart
import app.MainActivity
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.bean.EventDataCreator
import com.cydelor.moblie.universal_track.service.EventProcessEventReceiver
import com.cydelor.moblie.universal_track.service.EventProcessManager
import com.cydelor.moblie.universal_track.service.EventService
import ipc.IEventProcessManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The tracker as App starts it. The first test runs before the event service has connected. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tracker = UniversalTracker.getInstance()

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Polls the log between 10 ms idles for up to 5000 ms; the failure message lists what was
     * logged, so a wrong format shows in the report.
     */
    private fun waitFor(tag: String, message: String) {
        val end = System.currentTimeMillis() + 5000
        while (message !in logs(tag) && System.currentTimeMillis() < end) Dart.idle(10)
        assertTrue("$message in ${logs(tag)}", message in logs(tag))
    }

    /**
     * Each extra becomes a string entry of the event's Bundle; the key may be null or empty for
     * the refusal checks.
     */
    private fun event(key: String?, vararg extras: Pair<String, String>) = EventData().apply {
        eventKey = key
        eventData = Bundle().apply { extras.forEach { putString(it.first, it.second) } }
    }

    @Test
    fun a_eventBeforeConnectIsKeptAndReplayed() {
        assertFalse(tracker.ready)
        tracker.trackFirebase(event("early", "k" to "v"))
        // Sleeping runs no queued work, so an empty log here shows the early event was held, not
        // sent.
        Thread.sleep(200)
        assertTrue(logs("FirebaseAnalytics").isEmpty())
        Dart.idle()
        assertTrue(tracker.ready)
        waitFor("FirebaseAnalytics", "logEvent early {k=v}")
    }

    @Test
    fun b_channelsCommandsListenersAndRefusals() {
        Dart.idle()
        val heard = mutableListOf<String>()
        tracker.addGlobalListener(object : TrackListener {
            override fun onEvent(eventChannelTag: String, eventData: EventData) { heard.add("$eventChannelTag ${eventData.eventKey}") }
        })
        tracker.trackFirebase(event("open"))
        assertEquals(listOf("logEvent open {}"), logs("FirebaseAnalytics"))

        val purchase = EventDataCreator.createFaceBookEventData("buy", 9.99, "USD", "o-1")
        tracker.trackFacebook(purchase)
        tracker.trackFacebook(event("view", "page" to "home"))
        // A currency code in lower case is still a purchase; one that is no ISO code goes out unpriced.
        tracker.trackFacebook(EventDataCreator.createFaceBookEventData("buy", 1.5, "eur", "o-2"))
        tracker.trackFacebook(EventDataCreator.createFaceBookEventData("buy", 2.0, "coins", "o-3"))
        // The lower-case eur is logged upper-cased as EUR, and the coins purchase keeps price and
        // currency among its logged extras.
        assertEquals(listOf("logPurchase 9.99 USD {order_num=o-1}", "logEvent view {page=home}", "logPurchase 1.5 EUR {order_num=o-2}",
            "logEvent buy {currency=coins, order_num=o-3, price=2.0}"), logs("AppEventsLogger"))
        // Logging a purchase takes price and currency out of the caller's own Bundle, leaving the
        // order number.
        assertFalse(purchase.eventData!!.containsKey("price") || purchase.eventData!!.containsKey("currency"))
        // The global listener hears every accepted event on either channel, in order, whether
        // logged as a purchase or not.
        assertEquals(listOf("FireBase open", "FaceBook buy", "FaceBook view", "FaceBook buy", "FaceBook buy"), heard)

        tracker.exeCommend("FireBase", CommendData().apply {
            exeCommend = "add_user_property"
            commendData = Bundle().apply { putString("plan", "gold"); putString("age", "30") }
        })
        // Each Bundle entry of add_user_property becomes one setUserProperty; the set ignores
        // Bundle order and drop(1) skips the earlier logEvent.
        assertEquals(setOf("setUserProperty plan=gold", "setUserProperty age=30"), logs("FirebaseAnalytics").drop(1).toSet())

        tracker.trackEvent("", event("x"))
        tracker.trackEvent("FireBase", event(""))
        tracker.exeCommend("FireBase", CommendData())
        // An empty channel tag, an empty event key and a command with no name are all dropped: the
        // log keeps its 3 lines (1 event, 2 properties) and the listener its 5 entries.
        assertEquals(3, logs("FirebaseAnalytics").size)
        assertEquals(5, heard.size)
    }

    @Test
    fun c_eventServiceBinder() {
        Dart.idle()
        tracker.trackFirebase(event("registers"))
        val service = Robolectric.setupService(EventService::class.java)
        val binder = IEventProcessManager.EventProcessStub.asInterface(service.onBind(Intent()))!!
        binder.trackEvent("FireBase", event("remote"))
        binder.exeCommend("FireBase", CommendData().apply {
            exeCommend = "add_user_property"
            commendData = Bundle().apply { putString("tier", "1") }
        })
        // A null channel, event or command arriving through the binder writes nothing and does not
        // throw.
        binder.trackEvent(null, event("lost"))
        binder.trackEvent("FireBase", null)
        binder.exeCommend("FireBase", null)
        assertEquals(listOf("logEvent registers {}", "logEvent remote {}", "setUserProperty tier=1"), logs("FirebaseAnalytics"))
    }

    @Test
    fun d_deadEventProcessIsRestartedOnStart() {
        Dart.idle()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the main process, under the package name and this pid, is listed, so no process
        // runs the event service and starting MainActivity has to start EventService.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(EventService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun e_throwWhileConnectingDowngrades() {
        Dart.idle()
        EventProcessManager.instance.mainProcessImpl = null
        // A binder that throws as soon as its interface is asked for makes the connection fail
        // during setup.
        val broken = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface? = throw IllegalStateException("broken")
        }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EventService::class.java), broken)
        EventProcessManager.instance.bindApplication()
        Dart.idle()
        // After the failure isolate-process tracking is off and the receiver is not connected, yet
        // registration still logs that it finished.
        assertFalse(ChannelManager.getInstance().isolateProcessEnabled)
        assertFalse(EventProcessEventReceiver.connected)
        assertTrue("registerIsolateProcessTrackChannel finish" in logs("UniversalTracker"))
    }

    @Test
    fun f_eventDataBuilders() {
        val adjust = EventDataCreator.createAdjustEventData("a", 4.99, "USD", "o1", mapOf("currency" to "EUR")).eventData!!
        // An entry of the extra map overrides the built currency, so EUR wins over USD; the order
        // id is stored under order_Id.
        assertEquals(listOf(4.99, "EUR", "o1"), listOf(adjust.getDouble("price"), adjust.getString("currency"), adjust.getString("order_Id")))
        val facebook = EventDataCreator.createFaceBookEventData("f", 0.0, "USD", "o2").eventData!!
        assertEquals(setOf("order_num"), facebook.keySet())
        val firebase = EventDataCreator.createFireBaseEventData("b", 1.5, "USD", "o3", "shop", mapOf("x" to "y")).eventData!!
        // Firebase data carries the price as value, plus currency, order number, source and each
        // extra.
        assertEquals(listOf(1.5, "USD", "o3", "shop", "y"),
            listOf(firebase.getDouble("value"), firebase.getString("currency"), firebase.getString("order_num"), firebase.getString("source"), firebase.getString("x")))
    }
}
