/*
 * Exposes dismissDialog to React Native as SplashModule and passes the flag to
 * MainActivity.dismissDialog. It does nothing when there is no current activity or it is not a
 * MainActivity.
 */
package com.normetix

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SplashModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "SplashModule"
  }

  @ReactMethod
  fun dismissDialog(prev: Boolean) {
    println("rn dismissDialog=$prev")
    val currentActivity = getCurrentActivity() as? MainActivity
    currentActivity?.dismissDialog(prev)
  }
}
