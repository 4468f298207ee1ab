/*
 * Relays billing result changes to Dart. Each change is converted to a map on the main dispatcher
 * and sent under one channel method name.
 */
package app.billing

import io.flutter.plugin.common.MethodChannel
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.data.IapResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class IapResultBridge(
    private val channel: MethodChannel,
) : IapResultChanged {
    override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
        GlobalScope.launch(Dispatchers.Main) {
            val obj = mutableMapOf<String, Any>(
                "iapResult" to iapResult.toResultMap()
            )
            // When no purchase comes with the result, the purchaseInfo key is left out entirely
            // rather than sent as null.
            purchaseInfo?.toMap()?.let { obj["purchaseInfo"] = it }
            channel.invokeMethod("BillingManager#IapResultChanged(IapResult)", obj)
        }
    }
}
