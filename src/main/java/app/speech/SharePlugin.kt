/*
 * Handles the "com.chat/common" channel, answering queries about the OS, user id, stored deeplink
 * and locale, and starting plain-text share intents. The activity used for sharing comes from the
 * activity lifecycle callbacks, while queries use the application context from the engine binding.
 * Share calls reply through the passed Result themselves: true when an activity started, false
 * when the target package is missing, or an error when no activity can handle the intent.
 */
package app.speech

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodChannel
import com.facebook.ads.AdSettings
import java.util.Locale
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import user.UserIdHolder

class SharePlugin : FlutterPlugin, ActivityAware {
    /**
     * Set on attach and reattach and never cleared; the share calls read it, so an activity must
     * have been attached first.
     */
    lateinit var activity: Activity

    /**
     * Uses reflection to find a class by name and invoke its getOsBrand method, then compares the
     * result to "harmony" ignoring case; any Throwable, such as a missing class or method, yields
     * false.
     */
    fun isHarmonyOs(): Boolean {
        return try {
            val clazz = Class.forName("com.huawei.system.BuildEx")
            val method = clazz.getMethod("getOsBrand")
            val ret = method.invoke(clazz)
            ret != null && "harmony".equals(ret.toString(), ignoreCase = true)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package; on Android 11 and later
     * a package hidden by package-visibility rules is reported the same way.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun shareText(
        context: Activity,
        flutterResult: MethodChannel.Result,
        title: String,
        message: String
    ) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        try {
            // The chooser shows title and lets the user pick any app that accepts plain text.
            context.startActivity(Intent.createChooser(sendIntent, title))
            flutterResult.success(true)
        } catch (e: ActivityNotFoundException) {
            flutterResult.error("FLUTTER_ERROR_RESULT", e.message, e)
        }
    }


    fun shareToPackage(
        context: Activity,
        flutterResult: MethodChannel.Result,
        packageName: String,
        message: String
    ) {
        // Replies false rather than an error, so Dart can tell a missing app apart from a failed
        // launch.
        if (!isPackageInstalled(context, packageName)) {
            flutterResult.success(false)
            return
        }
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        // Restricts the intent to that one app, so it starts directly with no chooser.
        sendIntent.setPackage(packageName)

        try {
            context.startActivity(sendIntent)
            flutterResult.success(true)
        } catch (e: ActivityNotFoundException) {
            flutterResult.error("FLUTTER_ERROR_RESULT", e.message, e)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Both detach callbacks leave activity pointing at the last attached activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.flutterEngine.dartExecutor, "com.chat/common").setMethodCallHandler { call, result ->

            when (call.method) {
                "is_harmony_os" -> {
                    result.success(isHarmonyOs())
                }

                "get_deeplink" -> {
                    result.success(DeeplinkStore.deeplink)
                }

                "get_user_id" -> {
                    result.success(UserIdHolder.getUserId(binding.applicationContext))
                }

                "more" -> {
                    // Arguments must be a map with String values under "title" and "message"; any
                    // other shape throws in the cast.
                    val args = call.arguments as Map<*, *>
                    val title = args["title"] as String
                    val message = args["message"] as String
                    shareText(activity, result, title, message)
                }

                "third_party_advertising_init" -> {
                    // Passes an empty options array and replies true at once.
                    AdSettings.setDataProcessingOptions(arrayOf<String>())
                    result.success(true)
                }

                "isPackageInstalled" -> {
                    val args = call.arguments as Map<*, *>
                    // Uses the application context, so this query works without an attached
                    // activity.
                    result.success(isPackageInstalled(binding.applicationContext, args["package"] as String));
                }

                "sendMessage" -> {
                    val args = call.arguments as Map<*, *>
                    val packageName = args["package"] as String
                    val message = args["message"] as String

                    // Needs an attached activity, unlike isPackageInstalled.
                    shareToPackage(activity, result, packageName, message)
                }

                "get_locale" -> {
                    val locale = Locale.getDefault()
                    // Returns only the language code, for example "en" for an en_US default
                    // locale.
                    result.success(locale.language)
                }

                else -> result.notImplemented()

            }
        }
    }

    /**
     * The channel handler registered above stays set.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

}
