// Plain stand-in for the consentmanager CMP SDK's CmpManager (a consent service, not rebuilt).
// It hands the consent layer on to the project's own (consent.layer): openConsentLayer() starts
// the layer's web view and shows it in the activity when the page asks to open. check() and
// exportCmpString() read the consent that consent.ConsentProcessor stored: consent is required
// while no consent string is stored. Its purpose and vendor lists start empty; a test's own call
// (giveConsent) sets them and the consent string.
package net.consentmanager.sdk

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import consent.layer.CmpWebViewFragment
import consent.layer.CmpWebViewManager
import core.UseCase
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

class CmpManager private constructor(context: Context, val config: CmpConfig) {
    private val consentStore = context.applicationContext.getSharedPreferences("cmp_consent", Context.MODE_PRIVATE)
    var enabledPurposeList: List<String> = emptyList()
        private set
    var allPurposeList: List<String> = emptyList()
        private set
    var enabledVendorList: List<String> = emptyList()
        private set
    var allVendorsList: List<String> = emptyList()
        private set
    private var googleAnalytics: CmpGoogleAnalyticsInterface? = null
    private var onOpen: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null
    private var onError: ((CmpError, String) -> Unit)? = null

    companion object {
        private var instance: CmpManager? = null

        fun createInstance(context: Context, config: CmpConfig): CmpManager =
            CmpManager(context, config).also { instance = it }

        fun getInstance(context: Context): CmpManager = instance ?: createInstance(context, CmpConfig)
    }

    fun withGoogleAnalyticsCallback(callback: CmpGoogleAnalyticsInterface): CmpManager {
        googleAnalytics = callback
        return this
    }

    fun setCallbacks(
        openListener: (() -> Unit)?,
        closeListener: (() -> Unit)?,
        notOpenedListener: (() -> Unit)?,
        errorListener: ((CmpError, String) -> Unit)?,
        buttonClickedListener: ((String) -> Unit)?,
    ): CmpManager {
        onOpen = openListener
        onClose = closeListener
        onError = errorListener
        return this
    }

    fun check(onCheckIsConsentRequired: (Boolean) -> Unit, isCached: Boolean) {
        onCheckIsConsentRequired(consentStore.getString("cmp_string", null) == null)
    }

    /** Starts the consent layer; it shows in the activity once the page asks to open. */
    fun openConsentLayer(context: Context) {
        Log.i("CmpManager", "openConsentLayer requested by ${(context as? Activity)?.localClassName ?: context}")
        val activity = context as FragmentActivity
        var shown: Fragment? = null
        fun hide() {
            shown?.let { activity.supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
            shown = null
            CmpWebViewManager.destroyAsync()
        }
        val url = "https://${config.domain}/?id=${Uri.encode(config.id)}&appName=${Uri.encode(config.appName)}"
        CmpWebViewManager.initializeAsync(context, url, object : CmpLayerAppEventListenerInterface {
            override fun onOpenRequest() {
                val fragment = CmpWebViewFragment.createFragment(CmpWebViewManager.webView ?: return)
                activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitAllowingStateLoss()
                shown = fragment
                Log.i("CmpManager", "consent layer shown")
                onOpen?.invoke()
            }

            override fun onCloseRequest() {
                hide()
                Log.i("CmpManager", "consent layer closed, consent: ${exportCmpString()}")
                onClose?.invoke()
            }

            override fun onError(error: CmpError) {
                hide()
                Log.i("CmpManager", "consent layer failed: $error")
                onError?.invoke(error, "consent layer: $error")
            }
        }, UseCase.NORMAL)
    }

    fun exportCmpString(): String = consentStore.getString("cmp_string", null) ?: ""

    /** The consent service's part: stores a consent with the given lists (null clears it). */
    fun giveConsent(cmpString: String?, enabledPurposes: List<String>, allPurposes: List<String>,
                    enabledVendors: List<String>, allVendors: List<String>) {
        consentStore.edit().putString("cmp_string", cmpString).apply()
        enabledPurposeList = enabledPurposes
        allPurposeList = allPurposes
        enabledVendorList = enabledVendors
        allVendorsList = allVendors
    }
}
