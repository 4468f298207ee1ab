/*
 * Receives billing results: the store connection outcome, product details, purchase success or
 * failure, and already purchased items.
 */
package com.android.library.common.billinglib

import com.android.billingclient.api.BillingResult

/** What Billing reports back from the store. */
interface BillingCallback {
    fun onConnectedResponse(success: Boolean)
    fun onProductDetailsResponse(productDetails: List<ProductInfo>?)
    fun onPurchaseSuccess(purchaseInfo: PurchaseInfo)
    fun onQueryPurchasedResponse(purchases: List<PurchaseInfo>?)
    fun onPurchaseFailed(billingResult: BillingResult)
}
