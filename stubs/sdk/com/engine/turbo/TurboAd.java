// Stand-in for the TurboAd ad SDK (not served by any registry): entry point that marks the SDK started and creates splash and reward ads.
package com.engine.turbo;

import android.app.Activity;
import android.content.Context;

import com.engine.turbo.tn.MKRewardAd;
import com.engine.turbo.tn.MKSplashAd;
import com.engine.turbo.tn.SplashAdListener;

public class TurboAd {
    private static volatile boolean sStarted;

    public static void closeCollectInfo(Context context, String appId) {
        TurboLog.i("closeCollectInfo: " + appId);
    }

    public static void startWithAppId(Context context, String appId) {
        sStarted = true;
        TurboLog.i("startWithAppId: " + appId);
    }

    public static boolean isStarted() {
        return sStarted;
    }

    public static MKSplashAd createSplashAd(Activity activity, String placementId, SplashAdListener listener) {
        return new MKSplashAd(placementId, listener);
    }

    public static MKRewardAd createRewardAd(Activity activity, String placementId, String userId, String customData) {
        return new MKRewardAd(placementId);
    }
}
