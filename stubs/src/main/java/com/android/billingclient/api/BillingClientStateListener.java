// Plain stand-in for Google Play Billing (a billing service, not rebuilt); see stubs.store.PlayStore.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
