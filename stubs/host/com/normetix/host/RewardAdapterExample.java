// Example playing the ad mediation's part (not part of this project): loads GAdRewardAdapter by class name, plainly and as a C2S bid, and shows it.
package com.normetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Plays the mediation's part for GAdRewardAdapter: loads it by class name, plainly and as a C2S bid, and shows it. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdapterExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> serverExtra = new HashMap<>();
        serverExtra.put("app_id", "1000000001");
        serverExtra.put("unit_id", "2000000002");

        CustomRewardVideoAdapter adapter = newAdapter();
        adapter.internalLoad(activity, serverExtra, new HashMap<>(), new ATCustomLoadListener() {
            @Override
            public void onAdCacheLoaded() {
                System.out.println("load: onAdCacheLoaded");
            }

            @Override
            public void onAdLoadError(String code, String message) {
                System.out.println("load: onAdLoadError " + code + " " + message);
            }
        });
        settle(adapter);
        show(adapter, activity);

        CustomRewardVideoAdapter bidder = newAdapter();
        bidder.internalBid(activity, serverExtra, new HashMap<>(),
                (result, cache) -> System.out.println("C2S bid: " + result));
        settle(bidder);
        show(bidder, activity);
    }

    private static CustomRewardVideoAdapter newAdapter() throws Exception {
        return (CustomRewardVideoAdapter) Class.forName("com.engine.turbo.g.GAdRewardAdapter")
                .getDeclaredConstructor().newInstance();
    }

    private static void show(CustomRewardVideoAdapter adapter, Activity activity) {
        System.out.println(adapter.getNetworkName() + " " + adapter.getNetworkSDKVersion()
                + " placement " + adapter.getNetworkPlacementId() + " isAdReady=" + adapter.isAdReady());
        adapter.internalShow(activity, new CustomRewardedVideoEventListener() {
            @Override
            public void onRewardedVideoAdPlayStart() {
                System.out.println("show: onRewardedVideoAdPlayStart");
            }

            @Override
            public void onReward() {
                System.out.println("show: onReward");
            }

            @Override
            public void onRewardedVideoAdPlayClicked() {
                System.out.println("show: onRewardedVideoAdPlayClicked");
            }

            @Override
            public void onRewardedVideoAdPlayEnd() {
                System.out.println("show: onRewardedVideoAdPlayEnd");
            }

            @Override
            public void onRewardedVideoAdPlayFailed(String errorCode, String errorMsg) {
                System.out.println("show: onRewardedVideoAdPlayFailed " + errorCode + " " + errorMsg);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                System.out.println("show: onRewardedVideoAdClosed");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after show isAdReady=" + adapter.isAdReady());
    }

    // The adapter loads on a background pool and reports on the main thread: run the main looper until it is ready.
    private static void settle(CustomRewardVideoAdapter adapter) throws InterruptedException {
        for (int i = 0; i < 100 && !adapter.isAdReady(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
