package app.billing

import app.Dart
import app.Device
import app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.store.PlayStore

/** Billing from the start: Dart's calls on MainActivity's billing channel. */
@RunWith(RobolectricTestRunner::class)
class BillingChannelTest {
    private val channel = "com.chat/billing"

    @Test
    fun configureQueryBuyRestoreAndRetry() {
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!)
        val stored = mutableMapOf<String, String>()
        dart.onSent = { _, call ->
            if (call.method == "IapStorage#putString(String,String)") stored.putAll(call.arguments<Map<String, String>>())
        }
        // Each stored-string read gets "", as though nothing had been stored. A method with no
        // answer would be replied to as not implemented.
        dart.answers["IapStorage#getString(String)String"] = ""
        fun call(method: String, args: Map<String, Any?>? = null) = dart.call(channel, method, args).value as Map<*, *>?
        fun waitFor(method: String) {
            val end = System.currentTimeMillis() + 8000
            while (dart.sentTo(method).isEmpty() && System.currentTimeMillis() < end) Dart.idle(20)
        }

        // The configure reply is not read. Its outcome is checked through the IapResultChanged
        // call that it sends later.
        dart.call(channel, "BillingManager#configure(String,List,DioInfo,String)", mapOf(
            "userId" to "user-7",
            "skuList" to listOf(mapOf("skuType" to "subs", "skuId" to "vip_month"), mapOf("skuType" to "subs", "skuId" to "vip_year")),
            "dioInfo" to mapOf("language" to "en", "host" to Device.billing.url()),
            "purchaseAdjustId" to "adj-7",
        ))
        waitFor("BillingManager#IapResultChanged(IapResult)")
        // With nothing bought, the first result is not VIP, has an expire_time of 0 and has an
        // empty productId.
        assertEquals(mapOf("isSuccess" to false, "expire_time" to 0L, "hasVipRecord" to false, "productId" to ""),
            (dart.sentTo("BillingManager#IapResultChanged(IapResult)").first().arguments as Map<*, *>)["iapResult"])
        assertTrue(stored.containsKey("is_vip"))
        // During configuration, native code reads the failed-orders key "sp_key_failed_order" from
        // Dart's storage.
        assertTrue(dart.sentTo("IapStorage#getString(String)String").any { it.arguments == "sp_key_failed_order" })
        assertTrue(dart.sentTo("IapEvent#onEvent(String,EventMap)").any { (it.arguments as Map<*, *>)["eventName"] == "billing_configuration_success" })

        val products = call("BillingManager#queryProducts()")!!
        assertEquals(0, (products["billingResult"] as Map<*, *>)["responseCode"])
        assertEquals(setOf("vip_month", "vip_year"), (products["productDetailsList"] as List<*>).map { (it as Map<*, *>)["productId"] }.toSet())

        // A subscription change needs a paid subscription that the server knows.
        val upgrade = mapOf("skuId" to "vip_year", "from" to "shop", "grade" to "UPGRADE")
        // Before any paid subscription, the upgrade is refused with purchaseCode -101.
        assertEquals(-101, call("BillingManager#buySku(String,String,String,IapGrade)", upgrade)!!["purchaseCode"])

        // Both steps must come before buySku: the store completes the next purchase with token
        // chan-1, and the server treats that token as paid, so verification succeeds.
        PlayStore.completeNextPurchase("chan-1")
        Device.billing.markPaid("chan-1")
        val bought = call("BillingManager#buySku(String,String,String,IapGrade)", mapOf("skuId" to "vip_month", "from" to "shop", "obfuscatedProfileIdVersion" to "v2_"))!!
        assertEquals(PurchaseCode.VerifySuccess.code, bought["purchaseCode"])
        val purchase = bought["purchaseInfo"] as Map<*, *>
        // The store's token chan-1 comes back as purchaseToken, along with the product's price and
        // currency.
        assertEquals(listOf("vip_month", "chan-1", "4.99", "USD"), listOf(purchase["productId"], purchase["purchaseToken"], purchase["price"], purchase["currency"]))
        waitFor("IapEvent#logPurchase(String,PurchaseInfo)")
        // The "from" given to buySku reaches the single logPurchase call.
        assertEquals("shop", (dart.sentTo("IapEvent#logPurchase(String,PurchaseInfo)").single().arguments as Map<*, *>)["from"])

        // The upgrade replaces the paid month's purchase in the store.
        PlayStore.completeNextPurchase("chan-2")
        Device.billing.markPaid("chan-2")
        assertEquals(PurchaseCode.VerifySuccess.code, call("BillingManager#buySku(String,String,String,IapGrade)", upgrade)!!["purchaseCode"])
        // After the upgrade, chan-2 is the only owned subscription, so the month's purchase chan-1
        // has been replaced.
        assertEquals(listOf("chan-2"), PlayStore.owned("subs").map { it.purchaseToken })

        val restored = call("BillingManager#restorePurchases()")!!
        assertEquals(RestoreCode.Success.code, restored["restoreCode"])
        // Retrying an order id the server does not know gives VerifyFailed.
        assertEquals(PurchaseCode.VerifyFailed.code, call("BillingManager#retryFailedOrder(String,String)", mapOf("orderId" to "GPA.none", "from" to "shop"))!!["purchaseCode"])
        assertEquals("notImplemented", dart.call(channel, "BillingManager#other()").kind)
    }
}
