/*
 * Drives every method of the "com.chat/common" channel on a MainActivity launched with a deeplink
 * intent. The local call helper returns the Reply's string form, such as "success true" or
 * "notImplemented", so each result is one string compare. Calls that start activities (share and
 * sendMessage) are checked through the next started activity that Robolectric records.
 */
package app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonChannelTest {
    @Test
    fun everyMethodOfTheCommonChannel() {
        val intent = Intent(Intent.ACTION_MAIN, Uri.parse("chat://open/room?id=3"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = Dart(activity.flutterEngine!!)
        fun call(method: String, args: Any? = null) = dart.call("com.chat/common", method, args).toString()

        assertEquals("success false", call("is_harmony_os"))
        assertEquals("success chat://open/room?id=3", call("get_deeplink"))
        // The user id has no fixed value, so the test only requires that two calls return the same
        // one.
        val id = call("get_user_id")
        assertEquals(id, call("get_user_id"))
        assertEquals("success en", call("get_locale"))
        assertEquals("success true", call("third_party_advertising_init"))

        // "more" opens a chooser, and the intent it wraps carries the message as EXTRA_TEXT.
        assertEquals("success true", call("more", mapOf("title" to "Share", "message" to "hi")))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hi", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // The test's own package is the one known to be installed, so it gives the true case for
        // the install check and for sendMessage.
        val own = activity.packageName
        assertEquals("success true", call("isPackageInstalled", mapOf("package" to own)))
        assertEquals("success false", call("isPackageInstalled", mapOf("package" to "com.not.installed")))
        assertEquals("success true", call("sendMessage", mapOf("package" to own, "message" to "yo")))
        assertEquals(own, shadowOf(activity).nextStartedActivity.`package`)
        // For a package that is not installed, sendMessage replies false.
        assertEquals("success false", call("sendMessage", mapOf("package" to "com.not.installed", "message" to "yo")))
        assertEquals("notImplemented", call("no_such_method"))
    }
}
