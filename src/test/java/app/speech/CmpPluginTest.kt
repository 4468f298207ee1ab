package app.speech

import app.Dart
import app.MainActivity
import net.consentmanager.sdk.CmpManager
import net.consentmanager.sdk.common.CmpError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CmpPluginTest {
    private val allGranted = "setConsent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=GRANTED}"

    private fun firebase() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun consentChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity.flutterEngine!!)
        fun call(method: String) = dart.call("custom_cmp_sdk", method).toString()
        assertEquals("notImplemented", call("other"))
        val cmp = CmpManager.getInstance(activity)

        // No consent yet: the layer is asked for.
        cmp.giveConsent(null, emptyList(), emptyList(), emptyList(), emptyList())
        val requests = cmp.consentLayerRequests
        assertEquals("success CMP request show", call("cmpStartInvoke"))
        Dart.idle()
        assertEquals(requests + 1, cmp.consentLayerRequests)
        assertTrue(firebase().isEmpty())

        // A consent where some purpose is off (an EU user) grants nothing by itself.
        cmp.giveConsent("CS1", listOf("1"), listOf("1", "2"), listOf("v"), listOf("v"))
        call("cmpStartInvoke")
        assertTrue(firebase().isEmpty())

        // Everything enabled (not an EU user): the four Google consents are granted.
        cmp.giveConsent("CS2", listOf("1", "2"), listOf("1", "2"), listOf("v"), listOf("v"))
        call("cmpStartInvoke")
        assertEquals(listOf(allGranted), firebase())

        assertEquals("success CMP manual close", call("cmpManualClose"))
        assertEquals(listOf(allGranted, allGranted), firebase())

        cmp.raiseError(CmpError.LoadFailed, "layer down")
        assertEquals(listOf(allGranted, allGranted, "logEvent CMP_ERROR_CALLBACK {message=layer down}", allGranted), firebase())
    }
}
