package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.ProductInfo

/**
 * Reports no product list: the callback is always given null.
 */
private class BillingManagerQueryProduct(private val callback: (List<ProductInfo>?) -> Unit) :
        () -> Unit {
    override fun invoke() {
        callback(null)
    }
}
