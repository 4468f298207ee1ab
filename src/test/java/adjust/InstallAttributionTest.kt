package adjust

import android.os.Looper
import app.App
import app.Dart
import app.DeviceApp
import app.storage.Storage
import app.track.TrackListener
import app.track.UniversalTracker
import attribution.AttributionData
import com.adjust.sdk.Adjust
import com.cydelor.moblie.universal_track.bean.EventData
import common.GlobalConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The app on a device whose install the Adjust server attributes to tiktok's campaign c3. */
class TiktokInstallApp : DeviceApp() {
    override fun onCreate() {
        // The attribution is set before super.onCreate, so it is already in place when the start
        // asks for it.
        Adjust.setInstallAttribution("tiktok", "c3", null, null)
        super.onCreate()
    }
}

/** Attribution as the start runs it: the Adjust SDK's attribution reaches AdjustSource. */
@RunWith(RobolectricTestRunner::class)
class InstallAttributionTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val resolved = mutableListOf<AttributionData?>()

    /** The next test's app starts as a new install. */
    @After
    fun end() = Storage.getStore().clear()

    private fun resolveFromTheStart() {
        app.userConfig.addListener { resolved.add(it) }
        // After 300 ms nothing may have resolved yet, because the result waits on the delayed read
        // that only the looper advance below reaches.
        Dart.idle(300)
        assertTrue(resolved.isEmpty())
        // The Google source reads its preferences again after ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Polls in 10 ms steps for up to five seconds and stops as soon as the first attribution
        // arrives.
        val end = System.currentTimeMillis() + 5000
        while (resolved.isEmpty() && System.currentTimeMillis() < end) Dart.idle(10)
    }

    @Test
    fun withoutAnAttributionTheInstallIsOrganic() {
        resolveFromTheStart()
        assertEquals(listOf(AttributionData("Organic", null, null, null, "AdjustSource")), resolved)
    }

    @Test
    @Config(application = TiktokInstallApp::class)
    fun theSdkAttributionResolvesOnceAndTracksTheUserEvent() {
        val tracked = mutableListOf<String>()
        UniversalTracker.getInstance().addGlobalListener(object : TrackListener {
            // Each event is recorded as its key plus its data sorted by key, for example
            // "user_tracker [campaign_id=c3, channel_id=tiktok]", so the check does not depend on
            // the bundle's order.
            override fun onEvent(eventChannelTag: String, eventData: EventData) { tracked.add("${eventData.eventKey} ${eventData.eventData!!.keySet().sorted().map { it + "=" + eventData.eventData!!.get(it) }}") }
        })
        resolveFromTheStart()
        val tiktok = AttributionData("tiktok", "c3", null, null, "AdjustSource")
        assertEquals(listOf(tiktok), resolved)

        val expected = "user_tracker [campaign_id=c3, channel_id=tiktok]"
        val end = System.currentTimeMillis() + 5000
        // The user event is tracked after resolution, outside this thread, so this waits up to
        // five seconds for the expected line.
        while (expected !in tracked && System.currentTimeMillis() < end) Dart.idle(20)
        assertTrue(expected in tracked)

        // Without the tracker, the event goes straight to Firebase.
        GlobalConfig.useTracker = false
        tracked.clear()
        ShadowLog.clear()
        // trackUserEvent is a suspend function, so runBlocking waits for it here. The tracked list
        // and the log are cleared first, so the checks below see only this yt event.
        kotlinx.coroutines.runBlocking { trackUserEvent(AttributionData("yt", null, null, null, "SocialMediaSource")) }
        assertTrue(tracked.none { it.contains("yt") })
        assertTrue("logEvent user_tracker {channel_id=yt}" in ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
    }
}
