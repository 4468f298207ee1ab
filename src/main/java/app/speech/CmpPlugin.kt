/*
 * Bridges a Flutter method channel to the consent-manager SDK and forwards the resulting consent
 * choices to Firebase Analytics. Every channel call first runs initCmp, which builds the SDK
 * instance once per process, guarded by the shared InitFlag, and registers this object as the
 * SDK's Google Analytics consent callback and error handler. The start call runs a consent check
 * that either opens the consent layer on the main thread or, when every purpose and vendor is
 * already enabled, grants all Google consent types. The close call and SDK errors grant them
 * directly. All grants pass through updateGoogleConsent, which maps SDK enum values onto Firebase
 * ones and applies them.
 */
package app.speech

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.google.firebase.analytics.FirebaseAnalytics
import net.consentmanager.sdk.CmpManager
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface
import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Keeps only the Activity it was built with; the SDK instance is fetched again through getInstance
 * on each use rather than held in a field.
 */
class CmpPlugin(private val activity: Activity): FlutterPlugin, MethodChannel.MethodCallHandler,
    CmpGoogleAnalyticsInterface {

    /**
     * Method names that onMethodCall compares against; any other name gets notImplemented.
     */
    private val startMethod = "cmpStartInvoke"
    private val closeMethod = "cmpManualClose"

    /**
     * Assigned in onAttachedToEngine and read in onDetachedFromEngine, so attach must come before
     * detach.
     */
    private lateinit var channel: MethodChannel

    /**
     * A singleton object, so the flag is shared by every CmpPlugin instance; it is only ever set
     * to true, so initCmp's setup runs at most once per process even if the plugin is recreated.
     */
    private object InitFlag {
        var initialized: Boolean = false
    }

    // True when not every purpose or vendor is enabled
    private fun isEuCustomer(): Boolean {
        // Only list sizes are compared, not contents: 5 of 5 purposes and 12 of 12 vendors enabled
        // gives false, while 4 of 5 purposes gives true.
        val enabledPurposes =
            CmpManager.getInstance(activity.applicationContext).enabledPurposeList
        val allPurposes =
            CmpManager.getInstance(activity.applicationContext).allPurposeList
        val enabledVendors =
            CmpManager.getInstance(activity.applicationContext).enabledVendorList
        val allVendors =
            CmpManager.getInstance(activity.applicationContext).allVendorsList

        Log.i(
            "CMPPlugin", "checkIsEuCustomer, enablePurposeList: $enabledPurposes , allPurposeList: $allPurposes ," +
                    " enableVendorsList: $enabledVendors , allVendorsList: $allVendors")
        return enabledPurposes.size != allPurposes.size || enabledVendors.size != allVendors.size
    }

    /**
     * Wraps InitFlag so initCmp can test and set it through unqualified calls.
     */
    companion object CompanionHelper {

        fun isInitialized(): Boolean = InitFlag.initialized

        fun markInitialized() {
            InitFlag.initialized = true
        }

    }

    private fun initCmp() {
        if (!isInitialized()) {
            // CmpConfig is referenced as an object, so these assignments set its properties before
            // createInstance reads them.
            val cmpConfig = CmpConfig.apply {
                id = "YOUR_CMP_ID"
                domain = "delivery.consentmanager.net"
                appName = "Example App"
            }
            // Creates the instance that later getInstance calls return, which is why onMethodCall
            // runs initCmp before any other SDK use.
            val cmpManager = CmpManager.createInstance(getApplication(), cmpConfig)
            // Routes SDK consent changes into updateGoogleConsent on this object.
            cmpManager.withGoogleAnalyticsCallback(this)
            // Only the fourth callback, the error handler, is supplied; on any SDK error it logs a
            // Firebase event carrying the message and then grants all four Google consent types.
            cmpManager.setCallbacks(
                null,
                null,
                null,
                { error, errorMessage ->
                    Log.e("CMPPlugin", "CMP error: $error, $errorMessage")
                    FirebaseAnalytics.getInstance(getApplication()).logEvent("CMP_ERROR_CALLBACK", Bundle().apply {
                        putString("message", errorMessage)
                    })
                    setGoogleConsentGranted()
                },
                null,
            )

            // Set only after setup finishes, so if createInstance throws the flag stays false and
            // the next channel call tries again.
            markInitialized()
        }
    }

    private fun showConsentLayer() {
        // The callback receives whether consent is still required and picks one of three outcomes.
        CmpManager.getInstance(activity.applicationContext)
            .check(
                { isConsentRequired ->
                    if (isConsentRequired) {
                        // Switches to the main thread before opening the consent layer, which
                        // shows UI over the activity.
                        GlobalScope.launch(Dispatchers.Main) {
                            Log.d("CMP", "Consent is required, handle accordingly")
                            CmpManager.getInstance(getApplication()).openConsentLayer(activity)
                        }
                    } else {
                        // With no consent required, matching purpose and vendor counts lead to a
                        // full grant; otherwise the current Google consent is left untouched.
                        if (isEuCustomer().not()) {
                            Log.i("CMPPlugin", "Not EU customer, set google consent granted")
                            setGoogleConsentGranted()
                        } else {
                            Log.i("CMPPlugin", "Consent is not required, proceed with application logic")
                        }
                    }
                },
                true
            )
    }

    private fun getApplication(): Application = activity.application

    /**
     * Sends all four types as GRANTED through the same updateGoogleConsent path the SDK callback
     * uses.
     */
    private fun setGoogleConsentGranted() {
        Log.i("CMPPlugin", "setGoogleConsentGranted manual")
        val consentMap: Map<ConsentType, ConsentStatus> = mapOf(
            Pair (ConsentType.ANALYTICS_STORAGE, ConsentStatus.GRANTED),
            Pair(ConsentType.AD_STORAGE, ConsentStatus.GRANTED),
            Pair(ConsentType.AD_USER_DATA, ConsentStatus.GRANTED),
            Pair(ConsentType.AD_PERSONALIZATION, ConsentStatus.GRANTED)
        )
        updateGoogleConsent(consentMap)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("CMP", "Attach to engine.")
        // The Dart side must open a channel with this exact name to reach onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "custom_cmp_sdk")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("CMP", "Detach from engine.")
        // Stops further calls from reaching this object; the channel field itself stays assigned.
        channel.setMethodCallHandler(null)
    }

    /**
     * Replies are sent right after the check is started, so "CMP request show" does not mean the
     * layer was shown or that consent was decided.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        initCmp()
        if (call.method.equals(startMethod)) {
            showConsentLayer()
            result.success("CMP request show")
        } else if (closeMethod == call.method) {
            setGoogleConsentGranted()
            result.success("CMP manual close")
        } else {
            result.notImplemented()
        }
    }

    /**
     * Each SDK type and status maps one to one onto the Firebase enum; for example {AD_STORAGE:
     * DENIED} becomes a Firebase map with AD_STORAGE set to DENIED, and types missing from the
     * input are also missing from the map passed to setConsent.
     */
    override fun updateGoogleConsent(consentMap: Map<ConsentType, ConsentStatus>) {
        Log.d("CMP", "updateGoogleConsent origin: $consentMap")
        val googleMap: Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> =
            consentMap.entries.associate { (type, status) ->
                when (type) {
                    ConsentType.ANALYTICS_STORAGE -> FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE
                    ConsentType.AD_STORAGE -> FirebaseAnalytics.ConsentType.AD_STORAGE
                    ConsentType.AD_USER_DATA -> FirebaseAnalytics.ConsentType.AD_USER_DATA
                    ConsentType.AD_PERSONALIZATION -> FirebaseAnalytics.ConsentType.AD_PERSONALIZATION
                } to when (status) {
                    ConsentStatus.GRANTED -> FirebaseAnalytics.ConsentStatus.GRANTED
                    ConsentStatus.DENIED -> FirebaseAnalytics.ConsentStatus.DENIED
                }
            }

        val analyticsStorage: FirebaseAnalytics.ConsentType = FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE

        Log.d("CMP", "updateGoogleConsent ANALYTICS_STORAGE: $analyticsStorage")
        Log.d("CMP", "updateGoogleConsent ANALYTICS_STORAGE: ${analyticsStorage.name}")
        Log.d("CMP", "updateGoogleConsent set to: $googleMap")
        // Applies only the entries present in googleMap.
        FirebaseAnalytics.getInstance(getApplication()).setConsent(googleMap)

        // Logs the SDK's exported consent string after each update.
        Log.i("CMP", "exportCmpString=${CmpManager.getInstance(activity.applicationContext).exportCmpString()}")
    }
}
