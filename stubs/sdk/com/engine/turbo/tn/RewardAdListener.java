// Stand-in for the TurboAd ad SDK's reward listener (not served by any registry): callbacks the app overrides.
package com.engine.turbo.tn;

public abstract class RewardAdListener {
    public void onRewardAdLoadSuccess(String placementId) {
    }

    public void onRewardAdLoadError(MKError error, String placementId) {
    }

    public void onRewardAdPlayStart(MKAdInfo adInfo) {
    }

    public void onRewardAdPlayError(MKError error, String placementId) {
    }

    public void onRewardAdPlayEnd(MKAdInfo adInfo) {
    }

    public void onRewardAdClicked(MKAdInfo adInfo) {
    }

    public void onRewardAdClosed(MKAdInfo adInfo) {
    }

    public void onRewardSuccess(MKAdInfo adInfo) {
    }
}
