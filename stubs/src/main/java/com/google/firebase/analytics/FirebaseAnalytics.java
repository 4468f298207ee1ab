// Plain stand-in for Firebase Analytics (an analytics service, not rebuilt): it logs what it
// receives to Logcat under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Only writes each call to Logcat and sends nothing, whereas Firebase Analytics validates, stores
 * and uploads events.
 */
public class FirebaseAnalytics {
    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder();
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "logEvent " + name + " {" + text + "}");
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        Log.i(TAG, "setConsent " + new TreeMap<>(consentSettings));
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }
}
