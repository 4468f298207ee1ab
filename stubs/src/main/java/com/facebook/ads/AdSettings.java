// Plain stand-in for the Facebook Audience Network SDK's AdSettings (an ad service, not rebuilt):
// it only logs the options it was given.
package com.facebook.ads;

import android.util.Log;
import java.util.Arrays;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
        Log.i("AdSettings", "setDataProcessingOptions " + Arrays.toString(options));
    }
}
