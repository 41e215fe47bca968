// Stand-in for the AnyThink mediation API's custom reward-video adapter base (not served by any registry): the mediation loads, bids and shows through it.
package com.anythink.rewardvideo.unitgroup.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATCustomLoadListener;

import java.util.Map;

public abstract class CustomRewardVideoAdapter {
    protected ATCustomLoadListener mLoadListener;
    protected ATBiddingListener mBiddingListener;
    protected CustomRewardedVideoEventListener mImpressionListener;
    protected String mUserId;
    protected String mUserData;

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract void show(Activity activity);

    public abstract void destory();

    public abstract boolean isAdReady();

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkSDKVersion();

    public abstract String getNetworkName();

    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener biddingListener) {
        return false;
    }

    // The mediation's entry points: they hand the adapter its listener, then call the adapter.
    public void internalLoad(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATCustomLoadListener listener) {
        mLoadListener = listener;
        loadCustomNetworkAd(context, serverExtra, localExtra);
    }

    public boolean internalBid(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener listener) {
        mBiddingListener = listener;
        return startBiddingRequest(context, serverExtra, localExtra, listener);
    }

    public void internalShow(Activity activity, CustomRewardedVideoEventListener listener) {
        mImpressionListener = listener;
        show(activity);
    }

    public void notifyATLoadFail(String code, String message) {
        if (mLoadListener != null) {
            mLoadListener.onAdLoadError(code, message);
        }
    }
}
