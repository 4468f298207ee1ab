/*
 * Keeps one shared CmpWebView and posts its creation, initialization and teardown to the main
 * thread's handler. Callers on any thread therefore have these steps run on the main thread in the
 * order they were posted.
 */
package consent.layer

import android.content.Context
import android.os.Handler
import android.os.Looper
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import core.UseCase

internal object CmpWebViewManager {
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    var webView: CmpWebView? = null
        private set

    private fun createAndInitialize(context: Context, useCase: UseCase, consentLayerSdk: CmpLayerAppEventListenerInterface, cmpUrl: String) {
        // Reuses an existing view, so a repeated initialization loads into the same WebView
        // instead of building a new one.
        webView = webView ?: CmpWebView(context)
        webView?.apply {
            // DRY use cases set serviceEnabled to false, so consent sent from the page only closes
            // the layer.
            serviceEnabled = (useCase != UseCase.DRY)
            initialize(consentLayerSdk, cmpUrl, useCase)
        }
    }

    fun destroyWebView() {
        webView?.onDestroy()
        webView = null
    }

    fun destroyAsync() {
        mainHandler.post {
            destroyWebView()
        }
    }

    fun initializeAsync(context: Context, cmpUrl: String, consentLayerSdk: CmpLayerAppEventListenerInterface, useCase: UseCase) {
        mainHandler.post {
            createAndInitialize(context, useCase, consentLayerSdk, cmpUrl)
        }
    }
}
