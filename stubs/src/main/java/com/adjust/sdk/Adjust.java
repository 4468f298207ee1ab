// Plain stand-in for the Adjust SDK (an attribution service, not rebuilt): no device id is known.
package com.adjust.sdk;

public class Adjust {
    public static String getAdid() {
        return null;
    }
}
