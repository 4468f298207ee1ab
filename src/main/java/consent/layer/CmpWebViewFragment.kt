/*
 * Shows a CmpWebView handed in through createFragment inside a full-size FrameLayout styled from
 * CmpUIConfig. The WebView is detached from any previous parent before it is added. It is detached
 * again when the fragment's view is destroyed, so the same WebView can move between containers.
 */
package consent.layer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import net.consentmanager.sdk.consentlayer.model.CmpUIConfig

class CmpWebViewFragment : Fragment() {
    /**
     * Set only through createFragment; an instance created any other way shows an empty frame.
     */
    private var webView: CmpWebView? = null

    companion object {
        private fun setWebView(fragment: CmpWebViewFragment, webView: CmpWebView) {
            fragment.webView = webView
        }

        fun createFragment(cmpWebView: CmpWebView): CmpWebViewFragment {
            return CmpWebViewFragment().also { setWebView(it, cmpWebView) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView?.parent?.let { (it as ViewGroup).removeView(webView) }

        val frameLayout = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            webView?.let { addView(it) }
            CmpUIConfig.backgroundDrawable?.let { background = it }
            isFocusable = CmpUIConfig.isFocusable
            // A clickable frame consumes touches, so unless outside touches are allowed they never
            // reach the views behind the layer.
            isClickable = !CmpUIConfig.isOutsideTouchable
        }
        return frameLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView?.let { webView ->
            (webView.parent as? ViewGroup)?.removeView(webView)
        }
    }
}
