// Plain stand-in for the Adjust SDK's attribution (an attribution service, not rebuilt).
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
