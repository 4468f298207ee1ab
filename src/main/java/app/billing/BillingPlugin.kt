package app.billing

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.data.IapGrade
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/** The billing channel: hands Dart's calls to BillingBridge. */
class BillingPlugin : FlutterPlugin, ActivityAware {
    private var activity: FragmentActivity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "com.chat/billing")
        BillingBridge.channelHandler = channel
        BillingBridge.registerResultListener(IapResultBridge(channel))
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "BillingManager#configure(String,List,DioInfo,String)" -> {
                    BillingBridge.configure(
                        activity,
                        BillingBridge.buildSkuInfos(call.argument<List<Map<String, String>>>("skuList") ?: emptyList()),
                        call.argument<String>("userId") ?: "",
                        BillingBridge.buildDioInfo(call.argument<Map<String, String?>>("dioInfo")!!),
                        IapEventBridge(channel, call.argument<String>("purchaseAdjustId") ?: ""),
                        ChannelStorage(channel, binding.applicationContext),
                    )
                    result.success(null)
                }
                "BillingManager#queryProducts()" -> BillingBridge.queryProducts(activity, result)
                "BillingManager#buySku(String,String,String,IapGrade)" -> BillingBridge.buySku(
                    activity,
                    call.argument<String>("skuId")!!,
                    call.argument<String>("from") ?: "",
                    call.argument<String>("obfuscatedProfileIdVersion") ?: "",
                    call.argument<String>("grade")?.let { IapGrade.valueOf(it) },
                    result,
                )
                "BillingManager#restorePurchases()" -> BillingBridge.restorePurchases(activity, result)
                "BillingManager#retryFailedOrder(String,String)" -> BillingBridge.retryFailedOrder(
                    activity, call.argument<String>("orderId")!!, call.argument<String>("from") ?: "", result
                )
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        BillingBridge.channelHandler.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as? FragmentActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
