// Plain stand-in for the Adjust SDK's config (an attribution service, not rebuilt): holds the
// attribution listener.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    OnAttributionChangedListener listener;

    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.listener = listener;
    }
}
