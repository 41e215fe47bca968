// Stand-in for the Pangle ad SDK's entry point (not served by any registry): init keeps the config it is given.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static TTAdConfig sConfig;

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }
}
