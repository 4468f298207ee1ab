// Plain stand-in for the Adjust SDK's attribution listener (an attribution service, not rebuilt).
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
