/*
 * Robolectric tests of BillingManager's public calls on a MainActivity: configuration, product
 * query, purchase, restore and retry of failed orders, with PlayStore deciding each purchase and
 * the server at Device.billing answering verification. The tests run a_ to d_ in name order and
 * each begins with configure. Callbacks only append strings or results to the lists here, and
 * waitUntil idles in 20 ms steps until its condition holds or its time, 8 s by default, runs out.
 */
package com.android.library.common.billinglib

import android.content.Context
import android.net.ConnectivityManager
import app.Dart
import app.Device
import app.MainActivity
import com.android.billingclient.api.BillingClient
import com.android.library.common.billinglib.data.BillingManager
import com.android.library.common.billinglib.data.IapResult
import com.android.library.common.billinglib.loading.IapLoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.store.PlayStore

/** BillingManager's public calls on a FragmentActivity, against the store and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BillingManagerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val server = Device.billing
    private val events = mutableListOf<String>()
    private val results = mutableListOf<IapResult>()
    private val outcomes = mutableListOf<String>()
    private val skus = listOf(SkuInfo("subs", "vip_month"), SkuInfo("inapp", "coins_100"))

    /**
     * Records logPurchase as purchase plus the order id, and any other event by its name.
     */
    private val iapEvent = object : IapEvent {
        override var purchaseAdjustId = ""
        override fun logPurchase(from: String, purchaseInfo: PurchaseInfo) { events.add("purchase ${purchaseInfo.orderId}") }
        override fun onEvent(eventName: String, eventMap: Map<String, String>?) { events.add(eventName) }
    }

    private fun waitUntil(what: () -> Boolean, ms: Long = 8000) {
        val end = System.currentTimeMillis() + ms
        while (!what() && System.currentTimeMillis() < end) Dart.idle(20)
        assertTrue(what())
    }

    /**
     * Registers one more result listener on each call and returns what configuration returns.
     */
    private fun configure(userId: String = "u1"): Boolean {
        BillingManager.registerIapResultChanged(object : IapResultChanged {
            override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) { results.add(iapResult) }
        })
        return BillingManager.configuration(activity, skus, userId, DioInfo("en", server.url(), null), iapEvent)
    }

    /**
     * The finish string also reads isVip at the moment the purchase finishes.
     */
    private fun buy(skuId: String) = BillingManager.buySkuDetails(activity, skuId, "test",
        { outcomes.add("finish ${it?.orderId} vip=${BillingManager.isVip()}") },
        { outcomes.add("failed ${it?.orderId}") },
        { outcomes.add("purchaseFailed $it") })

    /**
     * Restore ends in success with the count of purchases found, in failed, or in none.
     */
    private fun restore(): List<String> {
        val restored = mutableListOf<String>()
        BillingManager.restorePurchases(activity, "test", { restored.add("success ${it?.size}") }, { restored.add("failed") }, { restored.add("none") })
        waitUntil({ restored.isNotEmpty() })
        return restored
    }

    /**
     * If the callback has not run by the time getFailedOrder returns, this gives an empty list.
     */
    private fun failedOrders(): List<String> {
        var orders: List<String>? = null
        IapInfo.getFailedOrder { orders = it }
        return orders.orEmpty()
    }

    @Test
    fun a_configurationReportsTheUserAndQueriesProducts() {
        assertFalse(configure(""))
        assertTrue(configure())
        waitUntil({ results.isNotEmpty() })
        assertFalse(results.first().isVip)
        // Configuration reports the user to the server: a POST to userReport whose body carries
        // the uid.
        assertTrue(server.requests().any { it.startsWith("POST /new/billing/property/userReport") && it.contains("\"uid\":\"u1\"") })

        var products: List<ProductInfo>? = null
        BillingManager.queryProduct(activity) { products = it }
        waitUntil({ products != null })
        assertEquals(setOf("vip_month", "coins_100"), products!!.map { it.productId }.toSet())

        // Nothing has been bought yet, so restore ends in none.
        assertEquals(listOf("none"), restore())
    }

    @Test
    fun b_purchasesEndAsTheStoreAndServerSay() {
        configure()
        waitUntil({ BillingManager.isReady && BillingManager.getProductInfoById("vip_month") != null })

        // No purchase is queued in PlayStore, so the flow ends canceled and reaches the
        // purchaseFailed callback with USER_CANCELED.
        buy("vip_month")
        waitUntil({ outcomes.isNotEmpty() })
        assertEquals("purchaseFailed ${BillingClient.BillingResponseCode.USER_CANCELED}", outcomes.removeAt(0))

        PlayStore.completeNextPurchase("paid-1")
        server.markPaid("paid-1")
        buy("vip_month")
        // A loading dialog is shown while the purchase is verified and is dismissed once it
        // finishes.
        assertTrue(ShadowDialog.getLatestDialog() is IapLoadingDialog)
        waitUntil({ outcomes.isNotEmpty() })
        // The token was marked paid, so the user is VIP by the time finish runs with its GPA.
        // order id.
        assertTrue(outcomes.removeAt(0).let { it.startsWith("finish GPA.") && it.endsWith("vip=true") })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(events.any { it.startsWith("purchase GPA.") })

        PlayStore.completeNextPurchase("unpaid-1")
        // This token was never marked paid, so verification ends in the failed callback.
        buy("coins_100")
        waitUntil({ outcomes.isNotEmpty() })
        assertTrue(outcomes.removeAt(0).startsWith("failed GPA."))

        // Restore: the paid subscription is still owned.
        assertEquals(listOf("success 1"), restore())
    }

    @Test
    fun c_noNetworkStartsNothing() {
        configure()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, buying shows the network error toast, opens no dialog and
        // reports nothing even after 200 ms of idling.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val dialogs = ShadowDialog.getShownDialogs().size
        buy("vip_month")
        assertEquals(activity.getString(R.string.str_network_error), ShadowToast.getTextOfLatestToast())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        Dart.idle(200)
        assertTrue(outcomes.isEmpty())
    }

    @Test
    fun d_emptyAnswersKeepTheOrderWhichIsRetriedLater() {
        configure()
        waitUntil({ BillingManager.isReady && BillingManager.getProductInfoById("coins_100") != null })
        server.answerEmpty(5)
        PlayStore.completeNextPurchase("late-1")
        // Five verification tries three seconds apart span at least 12 s, hence the 25 s wait that
        // follows.
        buy("coins_100")
        // Verification asks five times, three seconds apart, then gives up.
        waitUntil({ outcomes.isNotEmpty() }, 25_000)
        val orderId = outcomes.removeAt(0).removePrefix("failed ")
        assertEquals(5, server.requests().count { it.contains("issuePrivilegeV2") && it.contains("late-1") })
        // The unverified order is kept as one failed order.
        assertEquals(1, failedOrders().size)

        val retried = mutableListOf<String>()
        // An order id that was never stored ends in failed.
        BillingManager.retryFailedOrder(activity, "GPA.unknown", "test", { retried.add("finish") }, { retried.add("failed") }, false)
        waitUntil({ retried.isNotEmpty() })
        // The stored order is retried, but the server still has it unpaid, so it fails again and
        // stays stored.
        BillingManager.retryFailedOrder(activity, orderId, "test", { retried.add("finish ${it?.orderId}") }, { retried.add("failed") }, false)
        waitUntil({ retried.size == 2 })
        assertEquals(listOf("failed", "failed"), retried)

        // Once the server knows the order is paid, the next user report retries and removes it.
        server.markPaid("late-1")
        configure()
        waitUntil({ failedOrders().isEmpty() })
        // A successful retry reaches the event logger as IAPRetryFailedOrderSuccess.
        assertTrue(events.contains("IAPRetryFailedOrderSuccess"))
    }
}
