package localization

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

/** Flutter's localization channel: Dart asks for string resources, and is told the system locales. */
class LocaleSource(messenger: BinaryMessenger) {
    interface StringLookup {
        fun lookup(key: String, tag: String?): String?
    }

    private val channel = MethodChannel(messenger, "flutter/localization")
    var stringLookup: StringLookup? = null

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method == "Localization.getStringResource") {
                val key = call.argument<String>("key")
                result.success(key?.let { stringLookup?.lookup(it, call.argument<String>("locale")) })
            } else {
                result.notImplemented()
            }
        }
    }

    /** Each locale goes as four strings: language, country, script, variant. */
    fun sendLocales(locales: List<Locale>) {
        channel.invokeMethod("setLocale", locales.flatMap { listOf(it.language, it.country, it.script, it.variant) })
    }
}
