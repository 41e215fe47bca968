// Stand-in for the GDT ads SDK's entry point (not served by any registry): start succeeds once an app id was given.
package com.qq.e.comm.managers;

import android.content.Context;
import android.text.TextUtils;

public class GDTAdSdk {
    private static String sAppId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String appId) {
        sAppId = appId;
    }

    public static void start(OnStartListener listener) {
        if (TextUtils.isEmpty(sAppId)) {
            listener.onStartFailed(new IllegalStateException("GDTAdSdk: app id is empty"));
        } else {
            listener.onStartSuccess();
        }
    }
}
