// Plain stand-in for the Facebook SDK's AppEventsLogger (an analytics service, not rebuilt): it
// logs what it receives to Logcat under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

/**
 * Only writes each call to Logcat, with parameters sorted by key, and sends nothing, whereas the
 * Facebook SDK's logger queues and uploads events.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + text(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode() + " " + text(parameters));
    }

    private static String text(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        if (bundle != null) {
            for (String key : new TreeSet<>(bundle.keySet())) {
                text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(bundle.get(key));
            }
        }
        return "{" + text + "}";
    }
}
