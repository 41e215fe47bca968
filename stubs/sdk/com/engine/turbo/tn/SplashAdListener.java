// Stand-in for the TurboAd ad SDK's splash listener (not served by any registry): callbacks the app overrides.
package com.engine.turbo.tn;

public abstract class SplashAdListener {
    public void onSplashAdLoad(String placementId) {
    }

    public void onSplashAdError(MKError error, String placementId) {
    }

    public void onSplashAdShow(MKAdInfo adInfo) {
    }

    public void onSplashAdDismiss(MKAdInfo adInfo, MKSplashEyeAd splashEyeAd) {
    }
}
