// The store behind the Google Play Billing stand-in: its catalogue is the data file
// stubs/play-catalogue.json plus what a test adds. It answers unpaid: a purchase flow ends without
// a purchase unless a test's own call (completeNextPurchase) makes the next one complete, and
// nothing is owned but what such a purchase bought. A subscription change (an old purchase token)
// is possible only while that purchase is owned; the new purchase replaces it.
package stubs.store;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static String nextToken;
    private static int orders;

    static {
        try (InputStream in = PlayStore.class.getResourceAsStream("/stubs/play-catalogue.json")) {
            JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = items.getJSONObject(i);
                addProduct(p.getString("productId"), p.getString("type"), p.getString("title"),
                        p.getLong("priceMicros"), p.getString("currency"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the store catalogue", e);
        }
    }

    private PlayStore() {
    }

    /** Adds a product to the catalogue ("inapp" or "subs"). */
    public static synchronized void addProduct(String productId, String type, String title, long priceMicros, String currency) {
        String price = String.format(java.util.Locale.US, "%s %.2f", currency, priceMicros / 1_000_000.0);
        ProductDetails details;
        if (type.equals("subs")) {
            List<ProductDetails.PricingPhase> phases = Collections.singletonList(
                    new ProductDetails.PricingPhase(price, priceMicros, currency, "P1M"));
            details = new ProductDetails(productId, type, title, title, null, Collections.singletonList(
                    new ProductDetails.SubscriptionOfferDetails("offer-" + productId, new ProductDetails.PricingPhases(phases))));
        } else {
            details = new ProductDetails(productId, type, title, title,
                    new ProductDetails.OneTimePurchaseOfferDetails(price, priceMicros, currency), null);
        }
        catalogue.put(productId, details);
    }

    /** A test's own call: the next purchase flow completes, with this purchase token, and is owned. */
    public static synchronized void completeNextPurchase(String purchaseToken) {
        nextToken = purchaseToken;
    }

    public static synchronized ProductDetails product(String productId) {
        return catalogue.get(productId);
    }

    public static synchronized boolean owns(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }

    /** The purchase that a purchase flow ends in, or null when the user leaves it; it replaces oldToken if given. */
    public static synchronized Purchase purchase(ProductDetails details, String accountId, String oldToken) {
        if (nextToken == null) return null;
        String token = nextToken;
        nextToken = null;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("productIds", new JSONArray().put(details.getProductId()))
                    .put("productType", details.getProductType())
                    .put("purchaseToken", token)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", accountId);
            if (oldToken != null) owned.remove(oldToken);
            owned.put(token, json);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            if (json.optString("productType").equals(productType)) list.add(new Purchase(json.toString(), ""));
        }
        return list;
    }

    public static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    public static synchronized boolean acknowledge(String purchaseToken) {
        JSONObject json = owned.get(purchaseToken);
        if (json == null) return false;
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }
}
