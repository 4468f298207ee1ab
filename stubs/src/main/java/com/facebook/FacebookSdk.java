// Plain stand-in for the Facebook SDK's FacebookSdk (an ad and analytics service, not rebuilt):
// it keeps whether it was initialised and logs each call.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
        Log.i("FacebookSdk", "sdkInitialize");
    }

    public static void setAutoInitEnabled(boolean flag) {
        Log.i("FacebookSdk", "setAutoInitEnabled " + flag);
    }

    public static void fullyInitialize() {
        Log.i("FacebookSdk", "fullyInitialize");
    }
}
