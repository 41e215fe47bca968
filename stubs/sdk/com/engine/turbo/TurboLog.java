// Stand-in for the TurboAd ad SDK's logger (not served by any registry): logs only while isEnableLog is true.
package com.engine.turbo;

import android.util.Log;

public class TurboLog {
    private static final String TAG = "TurboAd";
    public static boolean isEnableLog = false;

    public static void i(String msg) {
        if (isEnableLog) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (isEnableLog) Log.e(TAG, msg);
    }
}
