/*
 * Exposes a Flutter method channel that answers Dart requests for a user id, the default locale's
 * language, a stored deep link, or an ad data-processing setting. The handler is registered when
 * the engine attaches, and each call is answered immediately through result.
 */
package com.example.plugin

import com.facebook.ads.AdSettings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import user.UserIdHolder

/**
 * Returned unchanged by get_deeplink, so Dart receives null while this holds no value.
 */
var kDeeplinkUri: String? = null

class DevicePlugin: FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "com.chat/common")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "get_user_id" -> {
                    result.success(UserIdHolder.getUserId(binding.applicationContext))
                }
                "get_locale" -> {
                    result.success(Locale.getDefault().language)
                }
                "third_party_advertising_init" -> {
                    // Passes an empty option array, then reports true without checking any
                    // outcome.
                    AdSettings.setDataProcessingOptions(arrayOf<String>())
                    result.success(true)
                }
                "get_deeplink" -> {
                    result.success(kDeeplinkUri)
                }
                else -> {
                    // Any other method name is reported to Dart as not implemented.
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
