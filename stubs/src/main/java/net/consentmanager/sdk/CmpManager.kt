// Plain stand-in for the consentmanager CMP SDK's CmpManager (a consent service, not rebuilt).
// It keeps consent in memory: check() answers "required" while it holds none, openConsentLayer()
// records and logs the request, and its purpose and vendor lists start empty. A test's own call
// (giveConsent, raiseError) plays the consent service.
package net.consentmanager.sdk

import android.app.Activity
import android.content.Context
import android.util.Log
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

class CmpManager private constructor(val config: CmpConfig) {
    var cmpString: String? = null
        private set
    var enabledPurposeList: List<String> = emptyList()
        private set
    var allPurposeList: List<String> = emptyList()
        private set
    var enabledVendorList: List<String> = emptyList()
        private set
    var allVendorsList: List<String> = emptyList()
        private set
    var consentLayerRequests = 0
        private set
    private var googleAnalytics: CmpGoogleAnalyticsInterface? = null
    private var onError: ((CmpError, String) -> Unit)? = null

    companion object {
        private var instance: CmpManager? = null

        fun createInstance(context: Context, config: CmpConfig): CmpManager =
            CmpManager(config).also { instance = it }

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
        onError = errorListener
        return this
    }

    fun check(onCheckIsConsentRequired: (Boolean) -> Unit, isCached: Boolean) {
        onCheckIsConsentRequired(cmpString == null)
    }

    fun openConsentLayer(context: Context) {
        consentLayerRequests++
        Log.i("CmpManager", "openConsentLayer requested by ${(context as? Activity)?.localClassName ?: context}")
    }

    fun exportCmpString(): String = cmpString ?: ""

    /** The consent service's part: stores a consent with the given lists (null clears it). */
    fun giveConsent(cmpString: String?, enabledPurposes: List<String>, allPurposes: List<String>,
                    enabledVendors: List<String>, allVendors: List<String>) {
        this.cmpString = cmpString
        enabledPurposeList = enabledPurposes
        allPurposeList = allPurposes
        enabledVendorList = enabledVendors
        allVendorsList = allVendors
    }

    /** The consent service's part: raises the error callback. */
    fun raiseError(error: CmpError, message: String) {
        onError?.invoke(error, message)
    }
}
