package app.speech

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import app.Dart
import app.MainActivity
import bridge.CmpJavascriptInterface
import consent.layer.CmpWebViewFragment
import consent.layer.CmpWebViewManager
import net.consentmanager.sdk.CmpManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CmpPluginTest {
    private val allGranted = "setConsent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=GRANTED}"

    // The consent calls on Firebase (the start's install attribution logs there too).
    private fun firebase() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filterNot { "user_tracker" in it }

    @Test
    fun consentChannelOpensTheLayer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity.flutterEngine!!)
        fun call(method: String) = dart.call("custom_cmp_sdk", method).toString()
        fun layers() = activity.supportFragmentManager.fragments.filterIsInstance<CmpWebViewFragment>()
        assertEquals("notImplemented", call("other"))

        // No consent yet: the layer loads; its page never answers, so the retries run out.
        assertEquals("success CMP request show", call("cmpStartInvoke"))
        Dart.idle()
        assertTrue(CmpWebViewManager.webView != null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertNull(CmpWebViewManager.webView)
        assertEquals(listOf("logEvent CMP_ERROR_CALLBACK {message=consent layer: RetriesFailed}", allGranted), firebase())

        // The page asks to open: the layer shows; the consent it sends is stored and the layer closes.
        call("cmpStartInvoke")
        Dart.idle()
        val view = CmpWebViewManager.webView!!
        val page = shadowOf(view).getJavascriptInterface("Android") as CmpJavascriptInterface
        page.onOpen()
        Dart.idle()
        assertEquals(1, layers().size)
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content), (view.parent as ViewGroup).parent)
        page.onConsentReceived("CS1", """{"cmpString":"CS1"}""")
        Dart.idle()
        assertTrue(layers().isEmpty())
        assertNull(CmpWebViewManager.webView)
        assertEquals("CS1", activity.getSharedPreferences("cmp_consent", Context.MODE_PRIVATE).getString("cmp_string", null))
        assertEquals("CS1", CmpManager.getInstance(activity).exportCmpString())

        // Consent stored: no layer; all purposes and vendors enabled (not an EU user) grants the four Google consents.
        ShadowLog.clear()
        call("cmpStartInvoke")
        Dart.idle()
        assertNull(CmpWebViewManager.webView)
        assertEquals(listOf(allGranted), firebase())

        // A consent where some purpose is off (an EU user) grants nothing by itself.
        CmpManager.getInstance(activity).giveConsent("CS2", listOf("1"), listOf("1", "2"), listOf("v"), listOf("v"))
        call("cmpStartInvoke")
        assertEquals(listOf(allGranted), firebase())

        assertEquals("success CMP manual close", call("cmpManualClose"))
        assertEquals(listOf(allGranted, allGranted), firebase())
    }
}
