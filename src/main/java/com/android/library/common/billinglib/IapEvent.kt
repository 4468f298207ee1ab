package com.android.library.common.billinglib

/** Where the billing library sends its events and purchases (the app's analytics). */
interface IapEvent {
    var purchaseAdjustId: String
    fun logPurchase(from: String, purchaseInfo: PurchaseInfo)
    fun onEvent(eventName: String, eventMap: Map<String, String>? = null)
}

class EmptyIapEvent : IapEvent {
    override var purchaseAdjustId: String = ""
    override fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {}
    override fun onEvent(eventName: String, eventMap: Map<String, String>?) {}
}
