/*
 * Forwards purchase logging and generic analytics events from the billing library to Dart over a
 * MethodChannel. Each call launches on the main dispatcher as an invoke with no result handler.
 * The class is open, and purchaseAdjustId is a mutable property declared by IapEvent.
 */
package app.billing

import io.flutter.plugin.common.MethodChannel
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class IapEventBridge(
    private val channel: MethodChannel,
    override var purchaseAdjustId: String,
) : IapEvent {
    override fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {
        GlobalScope.launch(Dispatchers.Main) {
            // Only five purchase fields are sent here, unlike the full map built by
            // PurchaseInfo.toMap.
            channel.invokeMethod(
                "IapEvent#logPurchase(String,PurchaseInfo)", mutableMapOf(
                    "from" to from,
                    "orderId" to purchaseInfo.orderId,
                    "currency" to purchaseInfo.currency,
                    "price" to purchaseInfo.price,
                    "productId" to purchaseInfo.productId,
                )
            )
        }
    }

    override fun onEvent(eventName: String, eventMap: Map<String, String>?) {
        GlobalScope.launch(Dispatchers.Main) {
            // The event map is only attached when present
            val obj = mutableMapOf<String, Any>("eventName" to eventName)
                .apply { if (eventMap != null) put("eventMap", eventMap) }
            channel.invokeMethod("IapEvent#onEvent(String,EventMap)", obj)
        }
    }
}
