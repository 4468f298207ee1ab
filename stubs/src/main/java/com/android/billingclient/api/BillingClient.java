// Plain stand-in for Google Play Billing (a billing service, not rebuilt); see stubs.store.PlayStore.
// The client answers on the main thread, from the store that stubs.store.PlayStore keeps.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import stubs.store.PlayStore;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A null listener builds here, unlike Play Billing, whose builder throws when no purchases
         * listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Setup succeeds on the next main-loop turn without any Play service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This answers OK even before setup has finished; Play Billing answers SERVICE_DISCONNECTED
     * when the client is not ready, as it does for purchase queries, consumes and
     * acknowledgements.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            ProductDetails details = PlayStore.product(p.productId);
            if (details != null && details.getProductType().equals(p.productType)) found.add(details);
        }
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * No purchase screen opens; PlayStore decides the outcome at once.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
        String oldToken = update == null ? null : update.oldPurchaseToken;
        boolean replaceable = oldToken == null || PlayStore.owns(oldToken);
        Purchase purchase = replaceable ? PlayStore.purchase(details, params.obfuscatedAccountId, oldToken) : null;
        main.post(() -> {
            if (!replaceable) listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_NOT_OWNED, "old purchase not owned"), null);
            else if (purchase == null) listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "canceled"), null);
            else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> owned = PlayStore.owned(params.productType);
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean done = PlayStore.consume(params.purchaseToken);
        main.post(() -> l.onConsumeResponse(result(done ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        boolean done = PlayStore.acknowledge(params.purchaseToken);
        main.post(() -> l.onAcknowledgePurchaseResponse(result(done ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "")));
    }
}
