// Stand-in for the TurboAd ad SDK's splash ad (not served by any registry): shows a plain 广告 placeholder with a 跳过 control.
package com.engine.turbo.tn;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.engine.turbo.TurboAd;

import java.util.Map;

public class MKSplashAd {
    private final String placementId;
    private final SplashAdListener listener;
    private Map<String, Object> localExtra;
    private volatile boolean adReady;

    public MKSplashAd(String placementId, SplashAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void loadAd() {
        ThreadUtils.runOnUIThreadByThreadPool(() -> {
            if (!TurboAd.isStarted()) {
                listener.onSplashAdError(new MKError("-1", "TurboAd is not started"), placementId);
                return;
            }
            adReady = true;
            listener.onSplashAdLoad(placementId);
        });
    }

    public boolean isAdReady() {
        return adReady;
    }

    public void show(Activity activity, ViewGroup container) {
        adReady = false;
        MKAdInfo adInfo = new MKAdInfo(placementId);
        FrameLayout placeholder = new FrameLayout(activity);
        placeholder.setBackgroundColor(Color.DKGRAY);
        TextView label = new TextView(activity);
        label.setText("广告");
        label.setTextColor(Color.WHITE);
        placeholder.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView skip = new TextView(activity);
        skip.setText("跳过");
        skip.setTextColor(Color.WHITE);
        skip.setPadding(32, 32, 32, 32);
        skip.setOnClickListener(v -> {
            container.removeView(placeholder);
            listener.onSplashAdDismiss(adInfo, null);
        });
        placeholder.addView(skip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        int width = localExtra != null && localExtra.get("key_width") instanceof Integer
                ? (Integer) localExtra.get("key_width") : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = localExtra != null && localExtra.get("key_height") instanceof Integer
                ? (Integer) localExtra.get("key_height") : ViewGroup.LayoutParams.MATCH_PARENT;
        container.addView(placeholder, new ViewGroup.LayoutParams(width, height));
        listener.onSplashAdShow(adInfo);
    }
}
