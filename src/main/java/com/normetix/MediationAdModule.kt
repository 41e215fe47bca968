/*
 * Bridges the TurboAd SDK to React Native, reporting outcomes as device events rather than promise
 * results, apart from isAppInstalled. JavaScript calls initMediationAdSdk first, because
 * showSplashAd refuses to run until the shared initialised flag is set. For rewarded video,
 * loadRewardVideoAd or loadAdData must come before showRewardVideoAd, since both work on the
 * single mkRewardAd field. Each reward-ad callback becomes one named event such as onAdLoaded,
 * onAdError or onRewardVerify.
 */
package com.normetix

import android.content.pm.PackageManager
import com.engine.turbo.TurboAd
import com.engine.turbo.tn.MKAdInfo
import com.engine.turbo.tn.MKError
import com.engine.turbo.tn.MKRewardAd
import com.engine.turbo.tn.RewardAdListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * MediationAdModule for TurboAd
 */
class MediationAdModule(private var reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds only the most recently created reward ad. Each load replaces it, and showRewardVideoAd
     * shows whatever is stored here.
     */
    private var mkRewardAd: MKRewardAd? = null

    override fun getName(): String {
        return "MediationAdModule"
    }

    /**
     * 检查本地是否已安装指定包名的应用
     */
    @ReactMethod
    fun isAppInstalled(packageName: String, promise: Promise) {
        val packageManager = reactContext.applicationContext.packageManager
        try {
            // Only NameNotFoundException maps to false; any other exception from getPackageInfo is
            // not caught here.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            promise.resolve(true)
        } catch (e: PackageManager.NameNotFoundException) {
            promise.resolve(false)
        }
    }

    /**
     * 初始化 TurboAd SDK
     */
    @ReactMethod
    @Synchronized
    fun initMediationAdSdk(appId: String, appName: String) {
        // A repeat call skips both SDK calls but still emits onInitSuccess. The flag lives in the
        // companion object, so it outlives this module instance for the life of the process.
        if (isTurboAdInitialized) {
            sendEvent("onInitSuccess", null)
            return
        }

        // 关闭信息收集
        TurboAd.closeCollectInfo(reactContext.applicationContext, appId);

        TurboAd.startWithAppId(reactContext.applicationContext, appId);

        // Set only after startWithAppId returns; if that call throws, the flag stays false and a
        // later call tries again.
        isTurboAdInitialized = true;
        sendEvent("onInitSuccess", null)
    }

    /**
     * 展示开屏广告
     */
    @ReactMethod
    fun showSplashAd() {
        if (!isTurboAdInitialized) {
            val params = Arguments.createMap()
            params.putString("message", "TurboAd SDK has not been initialized")
            sendEvent("onAdError", params)
            return
        }

        // A null activity and one that is not MainActivity both end in the same onAdError event.
        val activity = currentActivity as? MainActivity
        if (activity == null) {
            val params = Arguments.createMap()
            params.putString("message", "MainActivity is unavailable")
            sendEvent("onAdError", params)
            return
        }

        // React methods run off the main thread, so the splash is started through runOnUiThread.
        activity.runOnUiThread {
            activity.showSplashAd()
        }

    }

    /**
     * 加载激励视频广告
     */
    @ReactMethod
    fun loadRewardVideoAd(codeId: String) {
        // 获取当前 React Native 的 Activity
        val activity = getCurrentActivity()
        if (activity == null) {
            val params = Arguments.createMap()
            params.putString("message", "Activity is null")
            sendEvent("onAdError", params)
            return
        }

        // 创建 MKRewardAd 实例
        val rewardAd = TurboAd.createRewardAd(activity, codeId,"", "")
        // If createRewardAd returns null, the field is cleared, no listener is attached and load
        // is skipped, so no event reaches JavaScript.
        mkRewardAd = rewardAd

        // 设置广告监听器
        rewardAd?.setAdListener(object : RewardAdListener() {

            override fun onRewardAdLoadSuccess(placementId: String) {
                // 广告加载成功
                sendEvent("onAdLoaded", null)
            }

            override fun onRewardAdLoadError(mkError: MKError, placementId: String) {
                // 广告加载失败
                val errorParams = Arguments.createMap()
                // The code is turned into text and parsed, so 4001 stays 4001, while a null or
                // non-numeric code becomes -1.
                errorParams.putInt("code", mkError.errorCode?.toString()?.toIntOrNull() ?: -1)
                errorParams.putString("message", mkError.message)
                sendEvent("onAdError", errorParams)
            }

            override fun onRewardAdPlayStart(mkAdInfo: MKAdInfo) {
                // 广告播放开始
                sendEvent("onAdShow", null)
            }

            override fun onRewardAdPlayError(mkError: MKError, placementId: String) {
                // 广告播放失败
                val errorParams = Arguments.createMap()
                errorParams.putInt("code", mkError.errorCode?.toString()?.toIntOrNull() ?: -1)
                errorParams.putString("message", mkError.message)
                sendEvent("onVideoError", errorParams)
            }

            override fun onRewardAdPlayEnd(mkAdInfo: MKAdInfo) {
                // 广告播放结束
                sendEvent("onVideoComplete", null)
            }

            override fun onRewardAdClicked(mkAdInfo: MKAdInfo) {
                // 广告点击
                sendEvent("onAdClick", null)
            }

            override fun onRewardAdClosed(mkAdInfo: MKAdInfo) {
                // 广告关闭
                sendEvent("onAdClose", null)
            }

            override fun onRewardSuccess(mkAdInfo: MKAdInfo) {
                // 广告奖励验证
                val rewardParams = Arguments.createMap()
                // These are fixed values, not read from mkAdInfo: every reward reports verify
                // true, amount 1, name reward and errorCode 0.
                rewardParams.putBoolean("rewardVerify", true)
                rewardParams.putInt("rewardAmount", 1)
                rewardParams.putString("rewardName", "reward")
                rewardParams.putInt("errorCode", 0) // 成功时 errorCode 为 0
                rewardParams.putString("errorMsg", "") // 成功时 errorMsg 为空字符串
                sendEvent("onRewardVerify", rewardParams)
            }

        })

        // The result arrives later through the listener above, as onAdLoaded or onAdError.
        mkRewardAd?.load()

    }

    /**
     * 展示激励视频广告
     */
    @ReactMethod
    fun showRewardVideoAd() {
        val activity = currentActivity
        // There is no check that onAdLoaded has fired; the stored ad is shown as soon as both
        // values are non-null.
        if (activity != null && mkRewardAd != null) {
            mkRewardAd?.show(activity)
        } else {
            val params = Arguments.createMap()
            params.putString("message", "Activity or Ad is null")
            sendEvent("onAdError", params)
        }
    }

    /**
     * 加载广告数据
     */
    @ReactMethod
    fun loadAdData(codeId: String) {
        loadRewardVideoAd(codeId)
        // 此处的逻辑与 loadRewardVideoAd 相同
    }

    /**
     * 发送事件到 React Native
     */
    private fun sendEvent(eventName: String, params: WritableMap?) {
        // A null params reaches JavaScript as an event with no payload.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
    }

    companion object {

        // 静态变量用于标记 TurboAd SDK 初始化状态
        @Volatile
        private var isTurboAdInitialized = false

    }
}
