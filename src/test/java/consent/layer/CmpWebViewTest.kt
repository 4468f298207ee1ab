package consent.layer

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import app.MainActivity
import bridge.CmpJavascriptInterface
import callbacks.LinkClickCallbacks
import core.UseCase
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CmpWebViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val listener = object : CmpLayerAppEventListenerInterface {
        override fun onOpenRequest() { events.add("open") }
        override fun onCloseRequest() { events.add("close") }
        override fun onError(error: CmpError) { events.add("error $error") }
    }
    private val url = "https://consent.example/layer"

    @After
    fun end() = CmpWebViewManager.destroyWebView()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): CmpWebView {
        CmpWebViewManager.initializeAsync(app, url, listener, UseCase.NORMAL)
        idle()
        return CmpWebViewManager.webView!!
    }

    @Test
    fun layerLoadsBridgesAndRetries() {
        CmpConfig.timeout = 100
        val view = start()
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        val android = shadowOf(view).getJavascriptInterface("Android") as CmpJavascriptInterface
        android.onConsentReceived("CS", """{"purposes":["1"],"cmpString":"CS"}""")
        android.onConsentReceived("CS", "not json")
        android.onOpen()
        idle(1000)
        assertEquals(listOf("close", "error LoadFailed", "open"), events)
        val prefs = app.getSharedPreferences("cmp_consent", Context.MODE_PRIVATE)
        assertEquals("CS", prefs.getString("cmp_string", null))
        assertTrue(prefs.contains("open_requested_at"))

        // The manager reuses the view; three loads that time out end in RetriesFailed.
        events.clear()
        assertSame(view, start())
        idle(300)
        assertTrue(events.isEmpty())
        idle(5000)
        assertEquals(listOf("error RetriesFailed"), events)
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun linksAndFragment() {
        val view = start()
        val client = shadowOf(view).webViewClient
        val clicked = mutableListOf<String>()
        CmpConfig.domainWhitelist = listOf("https://consent.example/privacy")
        LinkClickCallbacks.onClickLinkCallback = { clicked.add(it) }
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://consent.example/privacy"))
        assertEquals(listOf("https://consent.example/privacy"), clicked)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/", opened.dataString)
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view, "mailto:a@b.example"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, CmpWebViewFragment.createFragment(view)).commitNow()
        assertNotNull(view.parent)
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content), (view.parent as ViewGroup).parent)
    }
}
