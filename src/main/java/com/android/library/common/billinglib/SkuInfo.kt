package com.android.library.common.billinglib

/** A configured product: its type ("inapp" or "subs") and id. */
data class SkuInfo(val skuType: String?, val skuId: String?)
