// Stand-in for the BDConvert (ByteDance conversion) SDK (not served by any registry): keeps the config and prints launch events with the OAID.
package com.bytedance.ads.convert;

import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {
    private static BDConvertConfig sConfig;

    public static void init(Context context, BDConvertConfig config) {
        sConfig = config;
        if (config.isAutoSendLaunchEvent()) {
            sendLaunchEvent(context);
        }
    }

    // The launch event is printed, not sent: it carries the OAID that the config's callback gives now.
    public static void sendLaunchEvent(Context context) {
        String oaid = sConfig != null && sConfig.getCustomOaidCallback() != null
                ? sConfig.getCustomOaidCallback().get() : null;
        System.out.println("BDConvert launch event: package=" + context.getPackageName() + ", oaid=" + oaid);
    }
}
