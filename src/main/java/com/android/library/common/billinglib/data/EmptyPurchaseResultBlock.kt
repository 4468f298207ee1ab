/*
 * A no-op purchase result callback, for places that need a result block but do nothing with the
 * outcome.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.PurchaseInfo

internal object EmptyPurchaseResultBlock : (BillingResult?, Purchase?, PurchaseInfo?) -> Unit {
    override fun invoke(result: BillingResult?, purchase: Purchase?, info: PurchaseInfo?) {}
}
