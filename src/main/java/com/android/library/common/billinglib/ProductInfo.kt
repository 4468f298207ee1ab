package com.android.library.common.billinglib

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/** A product as the store describes it, in the store API's newer (ProductDetails) or older shape. */
class ProductInfo(
    val productId: String,
    val productDetails: ProductDetails? = null,
    val skuDetails: SkuDetails? = null,
)
