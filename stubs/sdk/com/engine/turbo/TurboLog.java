// Stand-in for the TurboAd ad SDK's logger (not served by any registry): prints only while isEnableLog is true.
package com.engine.turbo;

public class TurboLog {
    public static boolean isEnableLog = false;

    public static void i(String msg) {
        if (isEnableLog) System.out.println("TurboLog I: " + msg);
    }

    public static void e(String msg) {
        if (isEnableLog) System.out.println("TurboLog E: " + msg);
    }
}
