/*
 * Robolectric tests of the consent layer WebView that CmpWebViewManager builds: the URL it loads,
 * the JavaScript bridge it registers as Android, and how its WebViewClient treats links. The
 * listener turns each layer callback into a string in events, and end() destroys the manager's
 * view after every test.
 */
package consent.layer

import android.content.Context
import android.content.Intent
import android.os.Looper
import bridge.CmpJavascriptInterface
import callbacks.LinkClickCallbacks
import core.UseCase
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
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

    /**
     * Runs main-looper tasks due within the given time; with 0 only those already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * initializeAsync posts its work, so the looper must run before webView is set.
     */
    private fun start(): CmpWebView {
        CmpWebViewManager.initializeAsync(app, url, listener, UseCase.NORMAL)
        idle()
        return CmpWebViewManager.webView!!
    }

    @Test
    fun layerLoadsBridgesAndIsReused() {
        val view = start()
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        val android = shadowOf(view).getJavascriptInterface("Android") as CmpJavascriptInterface
        // Consent text that is not JSON is reported as a LoadFailed error, ahead of the open
        // event.
        android.onConsentReceived("CS", "not json")
        android.onOpen()
        idle()
        assertEquals(listOf("error LoadFailed", "open"), events)
        // onOpen also records when the open was requested in the cmp_consent preferences.
        assertTrue(app.getSharedPreferences("cmp_consent", Context.MODE_PRIVATE).contains("open_requested_at"))

        // The manager reuses the view.
        assertSame(view, start())
    }

    @Test
    fun links() {
        val view = start()
        val client = shadowOf(view).webViewClient
        val clicked = mutableListOf<String>()
        CmpConfig.domainWhitelist = listOf("https://consent.example/privacy")
        LinkClickCallbacks.onClickLinkCallback = { clicked.add(it) }
        // A whitelisted URL goes to the link callback and is reported as handled.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://consent.example/privacy"))
        assertEquals(listOf("https://consent.example/privacy"), clicked)
        // Any other web URL is handled by starting an ACTION_VIEW activity for it.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/", opened.dataString)
        // A mailto link is not handled, so the WebView is left to load it.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view, "mailto:a@b.example"))
    }
}
