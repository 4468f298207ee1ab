// Plain stand-in for Google Play Billing (a billing service, not rebuilt); see stubs.store.PlayStore.
package com.android.billingclient.api;


public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
