package adjust

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.Dart
import app.Device
import app.MainActivity
import app.storage.Storage
import app.track.TrackListener
import app.track.UniversalTracker
import attribution.AttributionConfig
import attribution.AttributionData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.library.common.billinglib.R
import com.cydelor.moblie.universal_track.bean.AdjustAttributionBean
import com.cydelor.moblie.universal_track.bean.EventData
import com.facebook.applinks.AppLinkData
import common.GlobalConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = app.getString(R.string.social_media_host)
    private val resolved = mutableListOf<AttributionData?>()

    @Before
    fun start() {
        Dart.idle()
        Storage.getStore().clear()
        AppLinkData.setDeferredLink(null)
    }

    private fun config(enabled: Boolean = true, facebook: Boolean = false, google: Boolean = false, host: String = this.host) =
        AttributionConfig.setup(AttributionConfig(enabled, facebook, google, false, host))

    private fun init() = NaturalUserConfig().also {
        it.addListener { data -> resolved.add(data) }
        it.init(app)
    }

    private fun waitResolved(count: Int = 1) {
        val end = System.currentTimeMillis() + 5000
        while (resolved.size < count && System.currentTimeMillis() < end) Dart.idle(10)
        assertEquals(count, resolved.size)
    }

    private fun adjustBroadcast(network: String, campaign: String) {
        val bean = AdjustAttributionBean().apply { this.network = network; this.campaign = campaign }
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("gx.action.adjust_attribution_changed")
            .setPackage(app.packageName).putExtra("adjustAttribution", bean))
    }

    private fun data(channel: String?, campaign: String?, source: String) = AttributionData(channel, campaign, null, null, source)

    @Test
    fun attributionOffResolvesOrganicAndFailedRequestCountsAsAnswered() {
        config(enabled = false, host = "http://localhost:1/")
        init()
        waitResolved()
        assertEquals(data("Organic", null, "AdjustSource"), resolved.single())
    }

    @Test
    fun adjustCacheThenBroadcastWhichIsStored() {
        config()
        Storage.getStore().putString("AdjustSource", """{"channelId":"tiktok","campaignId":"c1","source":"AdjustSource"}""")
        val userConfig = init()
        waitResolved()
        assertEquals(data("tiktok", "c1", "AdjustSource"), resolved.single())

        adjustBroadcast("meta", "c2")
        assertTrue(Storage.getStore().getString("AdjustSource")!!.contains("\"channelId\":\"meta\""))
        userConfig.addListener { resolved.add(it) }
        assertEquals(listOf(data("tiktok", "c1", "AdjustSource"), AttributionData("meta", "c2", null, null, "AdjustSource")), resolved)
    }

    @Test
    fun facebookDeferredLinkThenLaunchIntent() {
        config(facebook = true)
        AppLinkData.setDeferredLink(Uri.parse("chat://open?channel_id=fb&campaign_id=c9&group_id=g&res_id=r"))
        val userConfig = init()
        adjustBroadcast("Organic", "")
        waitResolved()
        val facebook = AttributionData("fb", "c9", "g", "r", "FacebookSource")
        assertEquals(facebook, resolved.single())
        assertTrue(Storage.getStore().getBoolean("hasFetch"))
        assertTrue(Storage.getStore().getString("FacebookSource")!!.contains("\"campaignId\":\"c9\""))

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("chat://open?channel_id=ig"))
        userConfig.onActivityCreate(Robolectric.buildActivity(MainActivity::class.java, intent).get())
        userConfig.addListener { resolved.add(it) }
        assertEquals(listOf(facebook, AttributionData("Organic", "", null, null, "AdjustSource")), resolved)
    }

    @Test
    fun googleWinsOverFacebookAndSocialMediaOverAll() {
        config(facebook = true, google = true)
        AppLinkData.setDeferredLink(Uri.parse("chat://open?channel_id=fb"))
        app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE).edit()
            .putString("deeplink", "chat://open?channel_id=google&campaign_id=g1").commit()
        init()
        adjustBroadcast("Organic", "")
        waitResolved()
        assertEquals(data("google", "g1", "GoogleAdsSource"), resolved.single())

        Storage.getStore().clear()
        Device.socialMedia.putRecord(app.packageName, "youtube", "kolA")
        init()
        adjustBroadcast("Organic", "")
        waitResolved(2)
        assertEquals(AttributionData("youtube", "kolA", "", "", ""), resolved.last())
    }

    @Test
    fun resolvesOnceAfterAllFourAndTracksTheUserEvent() {
        config(facebook = true, google = true)
        val tracked = mutableListOf<String>()
        UniversalTracker.getInstance().addGlobalListener(object : TrackListener {
            override fun onEvent(eventChannelTag: String, eventData: EventData) { tracked.add("${eventData.eventKey} ${eventData.eventData!!.keySet().sorted().map { it + "=" + eventData.eventData!!.get(it) }}") }
        })
        init()
        adjustBroadcast("tiktok", "c3")
        Dart.idle(300)
        assertTrue(resolved.isEmpty())
        // The Google source reads its preferences again after ten seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitResolved()
        adjustBroadcast("tiktok", "c4")
        Dart.idle(100)
        assertEquals(listOf(data("tiktok", "c3", "AdjustSource")), resolved)

        val expected = "user_tracker [campaign_id=c3, channel_id=tiktok]"
        val end = System.currentTimeMillis() + 5000
        while (expected !in tracked && System.currentTimeMillis() < end) Dart.idle(20)
        assertTrue(expected in tracked)

        // Without the tracker, the event goes straight to Firebase.
        GlobalConfig.useTracker = false
        tracked.clear()
        ShadowLog.clear()
        runBlockingTrack(data("yt", null, "SocialMediaSource"))
        assertTrue(tracked.none { it.contains("yt") })
        assertTrue("logEvent user_tracker {channel_id=yt}" in ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
    }

    private fun runBlockingTrack(data: AttributionData) = kotlinx.coroutines.runBlocking { trackUserEvent(data) }
}
