/*
 * Callback for a new IapResult, with its purchase or null.
 */
package com.android.library.common.billinglib

import com.android.library.common.billinglib.data.IapResult

interface IapResultChanged {
    fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?)
}
