/*
 * Hosts the consent layer page in a WebView and turns the page's status and open calls into
 * listener events. A script injected at every page start defines window functions that forward to
 * a JavaScript interface named Android. initialize stores the listener, registers that interface,
 * and then starts a load guarded by a timeout. Each timeout blanks the page and schedules another
 * attempt after a longer delay until the retries run out. All timeout and retry runnables share
 * one main-thread handler and one pending-runnable field, so cancelTimeout stops whichever step is
 * pending, and onDestroy detaches the view and tears it down.
 */
package consent.layer

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import resources.CmpViewIds
import callbacks.LinkClickCallbacks
import core.CmpLogger
import core.UseCase
import consent.ConsentProcessor
import bridge.CmpJavascriptInterface

@SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled", "ViewConstructor")
class CmpWebView(context: Context) : WebView(context) {
    private val webViewClient: CmpWebViewClient = CmpWebViewClient(context.applicationContext)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When false, consent payloads from the page are not processed and the listener is only asked
     * to close the layer.
     */
    var serviceEnabled: Boolean = true
    private lateinit var listener: CmpLayerAppEventListenerInterface
    /**
     * Holds the single pending timeout or retry step; each newly scheduled step replaces it, so
     * cancelTimeout removes only the latest one.
     */
    private var timeoutRunnable: Runnable? = null
    private val consentProcessor = ConsentProcessor(context.applicationContext)

    // Bridges the consent layer's JavaScript callbacks to the "Android" interface
    private val javascriptScript = """javascript: (function() {
    window.cmpToSDK_sendStatus = function(consent, jsonObject) {
        jsonObject.cmpString = consent;
        Android.onConsentReceived(consent, JSON.stringify(jsonObject));
    };
    window.cmpToSDK_showConsentLayer = function() {
        Android.onOpen();
    };
})();""".trimIndent()

    init {
        id = CmpViewIds.WEB_VIEW
        configureSettings()
    }

    inner class CmpWebViewClient(private val context: Context) : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return url?.let { handleUrl(it) } ?: false
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return handleUrl(url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Reinjected on every page start because each navigation gives the page a fresh
            // window, which would lack the cmpToSDK functions.
            injectScript(javascriptScript)
            super.onPageStarted(view, url, favicon)
        }

        fun isHttpUrl(url: String): Boolean {
            val parsedUrl = Uri.parse(url)
            return parsedUrl.scheme.equals("http", ignoreCase = true) || parsedUrl.scheme.equals("https", ignoreCase = true)
        }

        fun isWhitelistedUrl(url: String): Boolean {
            val parsedUrl = Uri.parse(url).toString()
            // Compares the whole URL string, not just its host, against each whitelist entry,
            // ignoring case.
            return CmpConfig.domainWhitelist.any { parsedUrl.equals(it, ignoreCase = true) }
        }

        /**
         * Returns true when the WebView must not load the URL itself: non-http(s) schemes return
         * false and load in place, whitelisted URLs take the link callback's answer, and all
         * others go to an external app.
         */
        internal fun handleUrl(url: String): Boolean {
            if (!isHttpUrl(url)) {
                return false
            }
            if (isWhitelistedUrl(url)) {
                return LinkClickCallbacks.triggerOnClickLinkCallback(url)
            } else {
                return openExternalUrl(url)
            }
        }

        private fun openExternalUrl(url: String): Boolean {
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // Needed because the context is the application context, which has no activity
                    // task to start into.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                // If no app can be started, returning false lets the WebView load the page itself.
                false
            }
        }

        fun injectScript(script: String) {
            this@CmpWebView.evaluateJavascript(script, null)
        }
    }

    fun addToParent(container: ViewGroup) {
        // A view can have only one parent, and adding it while it is still attached elsewhere
        // throws.
        this.parent?.let { (it as ViewGroup).removeView(this) }
        container.addView(this)
    }

    fun cancelTimeout() {
        timeoutRunnable?.let { handler.removeCallbacks(it) }
    }

    internal fun configureSettings() {
        settings.apply {
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            loadsImagesAutomatically = true
        }

        setLayerType(LAYER_TYPE_HARDWARE, null)

        if (CmpConfig.isDebugMode) {
            webChromeClient = DebugWebChromeClient()
        }
        setWebViewClient(this@CmpWebView.webViewClient)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.TRANSPARENT)
    }

    internal inner class DebugWebChromeClient : WebChromeClient() {
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            return if (CmpConfig.isDebugMode) {
                CmpLogger.debug(cm.messageLevel().toString() + ":" + cm.message())
                true
            } else {
                true
            }
        }
    }

    private fun postOnMainThread(function: () -> Unit) {
        Handler(Looper.getMainLooper()).post { function() }
    }

    /**
     * Starting from initialize with retries 3 and minTimeout 200, each load waits
     * CmpConfig.timeout. onLoadTimeout then waits 260, 338 and 439 ms before retrying with 2, 1
     * and 0 retries. The call with 0 reports RetriesFailed, so the page is loaded at most three
     * times.
     */
    private fun loadWithRetry(url: String, retries: Int, minTimeout: Int) {
        if (retries <= 0) {
            CmpLogger.error("All retry attempts failed for URL: $url")
            listener.onError(CmpError.RetriesFailed)
            return
        }
        evaluateJavascript("", null)
        // Clears any earlier timeout so that only one is pending per view.
        cancelTimeout()
        loadUrl(url)
        val runnable = Runnable { onLoadTimeout(url, minTimeout, retries, this) }
        timeoutRunnable = runnable
        CmpLogger.info("Setting timeout for URL: $url")
        handler.postDelayed(runnable, CmpConfig.timeout)
    }

    fun initialize(listener: CmpLayerAppEventListenerInterface, url: String, useCase: UseCase) {
        cancelTimeout()
        this.listener = listener
        // Registered before loadUrl so the interface exists on the page the injected script calls
        // into. Its methods run on a WebView background thread, which is why listener calls are
        // posted to the main looper.
        addJavascriptInterface(object : CmpJavascriptInterface {
            @JavascriptInterface
            override fun onConsentReceived(consent: String, jsonObject: String) {
                // Any call from the page shows that it loaded, so the pending retry timeout is
                // dropped.
                cancelTimeout()
                if (serviceEnabled) {
                    // The processor's result picks the event: success requests close, and failure
                    // reports LoadFailed.
                    if (consentProcessor.processConsent(jsonObject, useCase)) {
                        postOnMainThread { listener.onCloseRequest() }
                    } else {
                        postOnMainThread { listener.onError(CmpError.LoadFailed) }
                    }
                } else {
                    postOnMainThread { listener.onCloseRequest() }
                }
            }

            @JavascriptInterface
            override fun onOpen() {
                cancelTimeout()
                // Dry runs and non-NORMAL use cases still notify the listener but skip the
                // processor's open handling.
                if (serviceEnabled && useCase == UseCase.NORMAL)
                    consentProcessor.onOpenRequested()
                postOnMainThread { listener.onOpenRequest() }
            }
        }, "Android")

        loadWithRetry(url, 3, 200)
    }

    fun onDestroy() {
        this.parent?.let { (it as ViewGroup).removeView(this) }
        webChromeClient = null
        // Cancelled before destroy so that a pending timeout or retry cannot reload a destroyed
        // view.
        cancelTimeout()
        stopLoading()
        loadUrl("about:blank")
        removeAllViews()
        destroy()
    }

    private companion object {
        private fun onLoadTimeout(url: String, minTimeout: Int, retries: Int, webView: CmpWebView) {
            webView.apply {
                evaluateJavascript("", null)
                stopLoading()
                CmpLogger.info("Retry Timeout reached")
                loadUrl("about:blank")
            }

            // Each retry waits 30% longer than the previous timeout
            val time = (minTimeout * 1.3).toInt()
            // The logged count comes before the decrement in retryLoad, so it reads 3, then 2,
            // then 1.
            CmpLogger.info("Retrying URL, Attempts left: $retries with delay of ${time.toLong()}")
            // Kept as the view's pending timeout, so cancelTimeout and onDestroy also remove it.
            val runnable = Runnable { retryLoad(webView, url, retries, time) }
            webView.timeoutRunnable = runnable
            webView.handler.postDelayed(runnable, time.toLong())
        }

        private fun retryLoad(webView: CmpWebView, url: String, retries: Int, time: Int) {
            // The decrement happens here, and loadWithRetry treats 0 as exhausted.
            webView.loadWithRetry(url, retries - 1, time)
        }
    }
}
