/*
 * Sets up the whole process before any activity starts: it boots React Native and configures
 * several native SDKs. onCreate stores the singleton, initialises SoLoader and then the New
 * Architecture entry point, configures BDConvert, hooks orientation tracking into every activity's
 * lifecycle and pre-initialises UMConfigure. The React Native host built here lists the autolinked
 * packages plus four added by hand, and reactHost is built from that same host.
 */
package com.normetix

import android.app.Activity
import android.app.Application
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.depend.CustomOaidCallback
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.dooboolab.audiorecorderplayer.RNAudioRecorderPlayerPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.theweflex.react.WeChatPackage
import com.umeng.commonsdk.UMConfigure
import com.normetix.utils.Device
import kotlin.properties.Delegates
import org.wonday.orientation.OrientationActivityLifecycle
import org.wonday.orientation.OrientationPackage

class MainApplication : Application(), ReactApplication {
    companion object {
        /**
         * Delegates.notNull makes any call to instance() before onCreate has run throw
         * IllegalStateException instead of returning null.
         */
        private var instance: MainApplication by Delegates.notNull()
        fun instance() = instance
    }

    var currentActivity: Activity? = null
        private set

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                    add(ReactNativePackage())
                    add(RNAudioRecorderPlayerPackage())
                    add(OrientationPackage())
                    add(WeChatPackage())
                }

            override fun getJSMainModuleName(): String = "index"

            // With developer support off there is no dev menu or bundler connection, and the
            // packaged JavaScript bundle is loaded.
            override fun getUseDeveloperSupport(): Boolean = false

        }

    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        instance = this
        // SoLoader must be initialised with the merged library mapping before the New Architecture
        // entry point below loads its native libraries.
        SoLoader.init(this, OpenSourceMergedSoMapping)
        // Load the native entry point for the New Architecture.
        DefaultNewArchitectureEntryPoint.load()

        initBD()
        // 获得 OrientationActivityLifecycle 的实例
        val lifecycleListener = OrientationActivityLifecycle.getInstance()

        // 注册 Activity 生命周期回调
        registerActivityLifecycleCallbacks(lifecycleListener)
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "android");
    }

    private fun initAD() {

         TTAdSdk.init(this, TTAdConfig.Builder()
            .appId("YOUR_PANGLE_APP_ID")
            .appName("小火苗")
            .useMediation(true)
            .debug(false)
            .themeStatus(0)
            .supportMultiProcess(false)
            .build())
    }

    private fun initBD() {
        // Automatic launch events and SDK logging are both off. Whenever the SDK asks for the
        // value, the callback reads it through Device.getOaid with the application context rather
        // than an activity.
        val config = BDConvertConfig().apply {
            setAutoSendLaunchEvent(false)
            setEnableLog(false)
            setCustomOaidCallback(object : CustomOaidCallback {
                override fun get(): String {
                    return Device.getOaid(applicationContext)
                }
            })
        }
        BDConvert.init(this, config)
    }
}
