/*
 * Holds process-wide state for the ad SDK behind the adapters: a lazily created singleton that
 * initializes the SDK at most once and reports the outcome through GInitCallback. It also supplies
 * fixed network name, version text, error codes and per-load parameters. Adapters call
 * getInstance().initSDK before creating ads, and mHasInit becomes true only after the SDK's start
 * succeeds.
 */
package com.engine.turbo.g;

import android.content.Context;

import com.anythink.core.api.ATInitMediation;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.HashMap;
import java.util.Map;

public class GCommon {
    public static final String TAG = "GCommon";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile GCommon sInstance;
    private boolean mHasInit;
    public static final int Common_ERROR_TYPE_PARAMS = 65321;
    public static final int Common_ERROR_TYPE_LOAD = 65322;
    public static final int Common_ERROR_TYPE_VIDEO = 65323;

    public interface GInitCallback {

        void onSuccess();

        void onFail(String error);
    }

    public static GCommon getInstance() {
        if (sInstance == null) {
            synchronized (GCommon.class) {
                if (sInstance == null) {
                    sInstance = new GCommon();
                }
            }
        }
        return sInstance;
    }

    public synchronized void initSDK(Context context, Map<String, Object> serverExtra) {
        initSDK(context, serverExtra, null);
    }

    /**
     * A failed start leaves mHasInit false, so the next call initializes and starts the SDK again.
     */
    public synchronized void initSDK(final Context context, Map<String, Object> serverExtra, final GInitCallback initCallback) {
        if (mHasInit) {
            if (initCallback != null) {
                initCallback.onSuccess();
            }
            return;
        }
        final String appId = ATInitMediation.getStringFromMap(serverExtra, "app_id");
        GDTAdSdk.initWithoutStart(context.getApplicationContext(), appId);
        //initSDK并启动
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {

            @Override
            public void onStartSuccess() {
                mHasInit = true;
                if (initCallback != null) {
                    initCallback.onSuccess();
                }
            }

            @Override
            public void onStartFailed(Exception e) {
                if (initCallback != null) {
                    // The message is prefixed with " | ", so an exception message "timeout" yields
                    // " | timeout".
                    initCallback.onFail(" | " + e.getMessage());
                }
            }
        });
    }

    public String getGSdkVersion() {
        return "1.0.0";
    }

    public String getGName() {
        return "customG";
    }

    protected LoadAdParams getLoadAdParams() {
        LoadAdParams loadAdParams = new LoadAdParams();
        Map<String, String> devExtra = new HashMap<>();
        loadAdParams.setDevExtra(devExtra);
        return loadAdParams;
    }

}
