// Stand-in for the TurboAd ad SDK's reward ad (not served by any registry): load, then a show that plays no video and grants the reward.
package com.engine.turbo.tn;

import android.app.Activity;

import com.engine.turbo.TurboAd;

public class MKRewardAd {
    private final String placementId;
    private RewardAdListener listener;
    private volatile boolean loaded;

    public MKRewardAd(String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        ThreadUtils.runOnUIThreadByThreadPool(() -> {
            if (!TurboAd.isStarted()) {
                listener.onRewardAdLoadError(new MKError("-1", "TurboAd is not started"), placementId);
                return;
            }
            loaded = true;
            listener.onRewardAdLoadSuccess(placementId);
        });
    }

    public void show(Activity activity) {
        ThreadUtils.runOnUIThreadByThreadPool(() -> {
            if (!loaded) {
                listener.onRewardAdPlayError(new MKError("-2", "reward ad is not loaded"), placementId);
                return;
            }
            loaded = false;
            MKAdInfo adInfo = new MKAdInfo(placementId);
            listener.onRewardAdPlayStart(adInfo);
            listener.onRewardSuccess(adInfo);
            listener.onRewardAdPlayEnd(adInfo);
            listener.onRewardAdClosed(adInfo);
        });
    }
}
