package com.normetix

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  private var splashAdDialog: SplashAdDialog? = null
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String {
    return "XHM"
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)    
  }

  override fun onCreate(savedInstanceState: Bundle?) {

    // 继续初始化 React Native
    super.onCreate(null)

  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // 广播配置变更
    val intent = Intent("onConfigurationChanged").apply {
      this.putExtra("newConfig", newConfig)
    }
    sendBroadcast(intent)
  }

  fun dismissDialog(prev:Boolean){
    println("dismissDialog")
    // Does nothing if showSplashAd() has not created a dialog.
    splashAdDialog?.dismissSplash(prev)
  }
  fun showSplashAd() {
    // Showing a dialog on a finishing or destroyed activity fails, so it is skipped then.
    if (!isFinishing && !isDestroyed) {
      splashAdDialog = SplashAdDialog(this)
      splashAdDialog?.show()
    }
  }
}
