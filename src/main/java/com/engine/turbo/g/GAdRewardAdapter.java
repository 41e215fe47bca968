/*
 * Adapts a rewarded-video ad SDK to the mediation framework's custom reward adapter. A load reads
 * app_id and unit_id from serverExtra, initializes the SDK through GCommon, then builds a
 * RewardVideoAD on a pool thread and starts loading it. Load results come back through the SDK
 * listener: to mLoadListener in normal mode, or to mBiddingListener with the eCPM once
 * startBiddingRequest has switched on client-side bidding. Later SDK events such as show, reward,
 * click and close are forwarded to mImpressionListener. The mRewardVideoAD field is shared by the
 * loading thread, the SDK callbacks, show and isAdReady, so show relies on a load having set it.
 */
package com.engine.turbo.g;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.engine.turbo.tn.ThreadUtils;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.listeners.NegativeFeedbackListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class GAdRewardAdapter extends CustomRewardVideoAdapter {

    private static final String TAG = "AdRewardAdapter";
    /**
     * Null before the first load and after destory; it is assigned on the pool thread and read by
     * the SDK callbacks, show and isAdReady.
     */
    private RewardVideoAD mRewardVideoAD;
    private String appId = "";
    /**
     * Starts empty; getNetworkPlacementId returns it, and it replaces the placeholder in the
     * reward custom data.
     */
    private String slotId = "";
    /**
     * Only startBiddingRequest sets it, and nothing resets it, so every later load on this
     * instance reports through the bidding listener.
     */
    private boolean isC2SBidding = false; // 是否为客户端竞价

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener biddingListener) {
        isC2SBidding = true; // 设置为C2S竞价模式
        // 直接调用loadCustomNetworkAd开始加载广告，加载结果通过mBiddingListener回调
        loadCustomNetworkAd(context, serverExtra, localExtra);
        return true; // 返回true表示正在进行C2S竞价
    }

    @Override
    public void loadCustomNetworkAd(final Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        // When either key is missing, the SDK is not initialized and the failure goes through
        // callLoadError, which picks the listener by mode.
        if (serverExtra.containsKey("app_id") && serverExtra.containsKey("unit_id")) {
            appId = (String) serverExtra.get("app_id");
            slotId = (String) serverExtra.get("unit_id");
            // GCommon initializes the SDK at most once per process, and later calls report success
            // at once, so startLoad follows directly.
            GCommon.getInstance().initSDK(context.getApplicationContext(), serverExtra, new GCommon.GInitCallback() {
                @Override
                public void onSuccess() {
                    startLoad(context);
                }

                @Override
                public void onFail(String error) {
                    // Init failures use the framework's notifyATLoadFail with an empty code and
                    // the message built by GCommon.
                    notifyATLoadFail("", error);
                }
            });
        } else {
            callLoadError(GCommon.Common_ERROR_TYPE_PARAMS, "应用id或广告位id为空，请检查聚合后台下发配置!");
        }
    }

    /**
     * Builds and loads the ad off the main thread, and the load result arrives later in the
     * listener set up by getRewardVideoAD.
     */
    private void startLoad(Context context) {
        ThreadUtils.runOnThreadPool(new Runnable() {
            @Override
            public void run() {
                // The ad is created only with an Activity context, so an application or service
                // context ends the load with a params error.
                if (context != null && context instanceof Activity) {
                    // The field is assigned before loadAD so that onADLoad finds it set.
                    mRewardVideoAD = getRewardVideoAD(context, slotId);
                    mRewardVideoAD.loadAD();
                } else {
                    callLoadError(GCommon.Common_ERROR_TYPE_PARAMS, "context is null or context not instanceof Activity");
                }
            }
        });
    }

    @Override
    public void show(Activity activity) {
        // Showing is posted to the UI thread, and when isValid is false nothing is shown and no
        // callback fires.
        ThreadUtils.runOnUIThreadByThreadPool(new Runnable() {
            @Override
            public void run() {
                if (mRewardVideoAD.isValid()) {
                    mRewardVideoAD.showAD();
                }
            }
        });
    }

    @Override
    public void destory() {
        // Only drops the reference, after which isAdReady returns false.
        if (mRewardVideoAD != null) {
            mRewardVideoAD = null;
        }
    }

    @Override
    public boolean isAdReady() {
        if (mRewardVideoAD != null) {
            return mRewardVideoAD.isValid();
        }
        return false;
    }

    @Override
    public String getNetworkPlacementId() {
        return slotId;
    }

    @Override
    public String getNetworkSDKVersion() {
        return GCommon.getInstance().getGSdkVersion();
    }

    @Override
    public String getNetworkName() {
        return GCommon.getInstance().getGName();
    }

    /**
     * Bidding mode passes only the message to the bidding listener, while normal mode passes the
     * code as text with the message; for example, a missing app_id in normal mode reports "65321".
     * A null listener drops the error.
     */
    private void callLoadError(int code, String message) {
        if (isC2SBidding) {
            if (mBiddingListener != null) {
                mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(message), null);
            }
        } else {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError(String.valueOf(code), message);
            }
        }
    }

    /**
     * Wires SDK events to framework callbacks and attaches verification options and load params,
     * but does not start loading.
     */
    protected RewardVideoAD getRewardVideoAD(Context context, String codeId) {
        RewardVideoAD rewardVideoAD = new RewardVideoAD(context, codeId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                try {
                    // Covers a load result that arrives while the field is null, for example after
                    // destory.
                    if (mRewardVideoAD == null) {
                        callLoadError(393218, "load fail, saRewardVideoAd is null");
                    } else if (!isC2SBidding) {
                        if (mLoadListener != null) {
                            mLoadListener.onAdCacheLoaded();
                        }
                    } else {
                        if (mRewardVideoAD != null) {
                            // Bidding success carries the SDK's eCPM as a price in RMB cents and
                            // the current time in milliseconds as the bid token.
                            mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(
                                    mRewardVideoAD.getECPM(),
                                    System.currentTimeMillis() + "",
                                    null,
                                    ATAdConst.CURRENCY.RMB_CENT), null);
                        }
                    }
                } catch (Throwable throwable) {
                    // ignored
                }
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADShow() {
                if (mImpressionListener != null) {
                    mImpressionListener.onRewardedVideoAdPlayStart();
                }
            }

            @Override
            public void onADExpose() {
                // Both onADShow and onADExpose report play start, so the impression listener can
                // receive it twice for one show.
                if (mImpressionListener != null) {
                    mImpressionListener.onRewardedVideoAdPlayStart();
                }
            }

            @Override
            public void onReward(Map<String, Object> params) {
                if (mImpressionListener != null) {
                    mImpressionListener.onReward();
                }
            }

            @Override
            public void onADClick() {
                if (mImpressionListener != null) {
                    mImpressionListener.onRewardedVideoAdPlayClicked();
                }
            }

            @Override
            public void onVideoComplete() {
                if (mImpressionListener != null) {
                    mImpressionListener.onRewardedVideoAdPlayEnd();
                }
            }

            @Override
            public void onADClose() {
                if (mImpressionListener != null) {
                    mImpressionListener.onRewardedVideoAdClosed();
                }
            }

            @Override
            public void onError(AdError error) {
                // Once shown (the impression listener is set), the error is a failed playback.
                if (mImpressionListener != null) {
                    mImpressionListener.onRewardedVideoAdPlayFailed(String.valueOf(error.getErrorCode()), error.getErrorMsg());
                } else {
                    callLoadError(error.getErrorCode(), error.getErrorMsg());
                }
            }
        }, false);
        rewardVideoAD.setNegativeFeedbackListener(new NegativeFeedbackListener() {
            @Override
            public void onComplainSuccess() {
            }
        });
        try {
            ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
            // mUserId and mUserData come from the base class, and the placeholder is replaced in
            // mUserData itself; for example, "p={network_placement_id}" with slotId "123" becomes
            // "p=123".
            builder.setUserId(mUserId);
            if (!TextUtils.isEmpty(mUserData) && mUserData.contains("{network_placement_id}")) {
                mUserData = mUserData.replace("{network_placement_id}", slotId);
            }
            builder.setCustomData(mUserData);
            rewardVideoAD.setServerSideVerificationOptions(builder.build());
        } catch (Throwable throwable) {
            // ignored
        }
        // GCommon returns a new LoadAdParams on each call, with an empty dev-extra map.
        rewardVideoAD.setLoadAdParams(GCommon.getInstance().getLoadAdParams());
        return rewardVideoAD;
    }
}
