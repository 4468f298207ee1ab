// Plain stand-in for the Adjust SDK (an attribution service, not rebuilt): no device id is known.
// Once started (onCreate), it reports the install's attribution to the config's listener on the
// main thread: network "Organic" (an install that no campaign brought), unless a run's own call
// (setInstallAttribution) has set what the attribution server answers for the next start.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;

public class Adjust {
    private static AdjustAttribution next;

    public static String getAdid() {
        return null;
    }

    /** A run's own call: the attribution the server answers for the SDK's next start. */
    public static synchronized void setInstallAttribution(String network, String campaign, String adgroup, String creative) {
        next = new AdjustAttribution();
        next.network = network;
        next.campaign = campaign;
        next.adgroup = adgroup;
        next.creative = creative;
    }

    public static synchronized void onCreate(AdjustConfig config) {
        AdjustAttribution attribution = next;
        next = null;
        if (attribution == null) {
            attribution = new AdjustAttribution();
            attribution.network = "Organic";
        }
        AdjustAttribution reported = attribution;
        OnAttributionChangedListener listener = config.listener;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionChanged(reported));
    }
}
