/*
 * Robolectric tests for NaturalUserConfig attribution: each test sets an AttributionConfig, seeds
 * cached data, deferred links or Adjust broadcasts, runs init, and checks which AttributionData
 * listeners receive and what lands in the store. The store and the Facebook deferred link are
 * reset before each test so the cases stay apart.
 */
package adjust

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.Dart
import app.Device
import app.MainActivity
import app.storage.Storage
import attribution.AttributionConfig
import attribution.AttributionData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.library.common.billinglib.R
import com.cydelor.moblie.universal_track.bean.AdjustAttributionBean
import com.facebook.applinks.AppLinkData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
        // Waits up to five seconds, then asserts the exact count, so a missing or extra result
        // fails.
        val end = System.currentTimeMillis() + 5000
        while (resolved.size < count && System.currentTimeMillis() < end) Dart.idle(10)
        assertEquals(count, resolved.size)
    }

    private fun adjustBroadcast(network: String, campaign: String) {
        val bean = AdjustAttributionBean().apply { this.network = network; this.campaign = campaign }
        // sendBroadcastSync delivers to local receivers before returning, so the stored result can
        // be checked right after.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("gx.action.adjust_attribution_changed")
            .setPackage(app.packageName).putExtra("adjustAttribution", bean))
    }

    private fun data(channel: String?, campaign: String?, source: String) = AttributionData(channel, campaign, null, null, source)

    @Test
    fun attributionOffResolvesOrganicAndFailedRequestCountsAsAnswered() {
        // Port 1 on localhost refuses connections, so the attribution request fails quickly.
        config(enabled = false, host = "http://localhost:1/")
        init()
        waitResolved()
        assertEquals(data("Organic", null, "AdjustSource"), resolved.single())
    }

    @Test
    fun adjustCacheThenBroadcastWhichIsStored() {
        config()
        // A cached AdjustSource JSON is seeded so init can resolve from it without a broadcast.
        Storage.getStore().putString("AdjustSource", """{"channelId":"tiktok","campaignId":"c1","source":"AdjustSource"}""")
        val userConfig = init()
        waitResolved()
        assertEquals(data("tiktok", "c1", "AdjustSource"), resolved.single())

        adjustBroadcast("meta", "c2")
        assertTrue(Storage.getStore().getString("AdjustSource")!!.contains("\"channelId\":\"meta\""))
        // Exactly two results are expected, the cached one and the broadcast one, with the latter
        // added once between the broadcast and the late listener.
        userConfig.addListener { resolved.add(it) }
        assertEquals(listOf(data("tiktok", "c1", "AdjustSource"), AttributionData("meta", "c2", null, null, "AdjustSource")), resolved)
    }

    @Test
    fun facebookDeferredLinkThenLaunchIntent() {
        config(facebook = true)
        // The query carries channel, campaign, group and resource ids, which map to the four
        // AttributionData fields.
        AppLinkData.setDeferredLink(Uri.parse("chat://open?channel_id=fb&campaign_id=c9&group_id=g&res_id=r"))
        val userConfig = init()
        adjustBroadcast("Organic", "")
        waitResolved()
        val facebook = AttributionData("fb", "c9", "g", "r", "FacebookSource")
        assertEquals(facebook, resolved.single())
        // Resolving also sets hasFetch and stores the Facebook data under its source name.
        assertTrue(Storage.getStore().getBoolean("hasFetch"))
        assertTrue(Storage.getStore().getString("FacebookSource")!!.contains("\"campaignId\":\"c9\""))

        // The ig launch link yields no new result; the list ends with the Facebook result and the
        // Organic Adjust one.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("chat://open?channel_id=ig"))
        userConfig.onActivityCreate(Robolectric.buildActivity(MainActivity::class.java, intent).get())
        userConfig.addListener { resolved.add(it) }
        assertEquals(listOf(facebook, AttributionData("Organic", "", null, null, "AdjustSource")), resolved)
    }

    @Test
    fun googleWinsOverFacebookAndSocialMediaOverAll() {
        config(facebook = true, google = true)
        // Both Facebook and Google deferred links exist; Google's, read from its deferred deep
        // link preferences, must win.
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
        // Counts both runs' results, since resolved is never cleared.
        waitResolved(2)
        // Social media data wins even over Google, with empty group, resource and source fields.
        assertEquals(AttributionData("youtube", "kolA", "", "", ""), resolved.last())
    }
}
