/*
 * Checks the "flutter/localization" channel and LocaleStringProvider on MainActivity. The first
 * test reads the setLocale calls that native code sends to Dart and looks up strings by key, with
 * and without a locale tag. It then changes the activity's configuration and checks that a new
 * setLocale is sent. The second test covers tag parsing with underscores and hyphens, and how
 * findSupportedLocale chooses from a list of preferred locales.
 */
package app.locale

import android.content.res.Configuration
import app.Dart
import app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocaleTest {
    @Test
    fun stringsAndLocalesOverTheLocaleChannel() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = Dart(controller.get().flutterEngine!!)
        fun lookup(args: Map<String, String>) = dart.call("flutter/localization", "Localization.getStringResource", args).value

        // At start, setLocale is sent once, with four strings: language and country first, and
        // empty strings for the parts that are not set.
        assertEquals(listOf("en", "US", "", ""), dart.sentTo("setLocale").single().arguments)
        assertEquals("Network error, please check your connection", lookup(mapOf("key" to "str_network_error")))
        // The hyphenated "locale" tag picks the German string even though the device is set to
        // English.
        assertEquals("Netzwerkfehler, bitte prüfe deine Verbindung", lookup(mapOf("key" to "str_network_error", "locale" to "de-DE")))
        // An unknown key is answered with a null value.
        assertNull(lookup(mapOf("key" to "no_such_string")))

        val config = Configuration(controller.get().resources.configuration)
        config.setLocale(Locale.FRANCE)
        // A configuration change sends setLocale again, so the newest call carries fr, FR.
        controller.configurationChange(config)
        assertEquals(listOf("fr", "FR", "", ""), dart.sentTo("setLocale").last().arguments)
    }

    @Test
    fun localeTagsAndSupportedLocales() {
        // An underscore tag splits into language, script and country, with an empty variant.
        val zh = LocaleStringProvider.toLocale("zh_Hans_CN")
        assertEquals(listOf("zh", "Hans", "CN", ""), listOf(zh.language, zh.script, zh.country, zh.variant))
        // The numeric region 419 becomes the country.
        val es = LocaleStringProvider.toLocale("es-419")
        assertEquals(listOf("es", "419"), listOf(es.language, es.country))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val provider = LocaleStringProvider(activity, localization.LocaleSource(activity.flutterEngine!!.dartExecutor))
        // An empty list gives null.
        assertNull(provider.findSupportedLocale(emptyList()))
        // With English in the list, English is returned even though Germany comes first; without
        // English, Germany is returned.
        assertEquals(Locale.ENGLISH, provider.findSupportedLocale(listOf(Locale.GERMANY, Locale.ENGLISH)))
        assertEquals(Locale.GERMANY, provider.findSupportedLocale(listOf(Locale.GERMANY, Locale.FRANCE)))
    }
}
