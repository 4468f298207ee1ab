package app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import bridge.CmpJavascriptInterface
import consent.layer.CmpWebViewManager
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The start: builds MainActivity as a device would, then plays Dart from a calls file
 * (-Dcalls=FILE, one `<channel> <method> <json arguments>` a line, `#` lines skipped) and prints
 * every reply, every call sent to Dart and the log. -Ddeeplink=URI is the launching intent's data;
 * -Dadjust=NETWORK is the attribution the Adjust server answers for the install (set by DeviceApp);
 * -Dconsent=JSON is the consent the user gives in the consent layer's page;
 * -Dphrase=TEXT is what the speech stand-in recognizes in each recording started by a "start" call.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Device.setUpAudio()
        val phrase = System.getProperty("phrase")
        val consent = System.getProperty("consent")?.takeIf { it.isNotEmpty() }
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("deeplink")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = Dart(activity.flutterEngine!!)
        val print = { channel: String, call: MethodCall -> println("-> dart $channel ${call.method} ${call.arguments}") }
        dart.sent.forEach { print(it.first, it.second) }
        dart.onSent = print
        val placeholders = mapOf("billingHost" to Device.billing.url())
        for (raw in File(System.getProperty("calls") ?: error("-Dcalls=FILE is needed")).readLines()) {
            var line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            placeholders.forEach { (k, v) -> line = line.replace("\${$k}", v) }
            val parts = line.split(Regex("\\s+"), 3)
            val args = parts.getOrNull(2)?.let { fromJson(JSONArray("[$it]").get(0)) }
            // Plays the speech cloud: the phrase is said during each recording.
            if (parts[1] == "start" && !phrase.isNullOrEmpty()) SpeechRecognizer.queuePhrase(phrase)
            println("<- dart ${parts[0]} ${parts[1]} $args")
            val reply = dart.call(parts[0], parts[1], args)
            Dart.idle(200)
            println("   reply: $reply")
            // Plays the consent page: it asks to open, then sends the consent.
            if (parts[1] == "cmpStartInvoke" && consent != null) CmpWebViewManager.webView?.let {
                val page = shadowOf(it).getJavascriptInterface("Android") as CmpJavascriptInterface
                page.onOpen()
                Dart.idle()
                page.onConsentReceived(JSONObject(consent).optString("cmpString"), consent)
                Dart.idle(200)
            }
        }
        // Lets the calls that native code sends later reach Dart, and the consent layer's retries run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Dart.idle(1500)
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        else -> v
    }
}
