/*
 * Lets JavaScript set or clear FLAG_SECURE on the current activity's window, which keeps that
 * window's content out of screenshots and non-secure displays.
 */
package com.normetix

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SecureFlagModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "SecureFlagModule"
  }

  @ReactMethod
  fun enableSecureFlag() {
    // Window flags change on the UI thread, and nothing happens when no activity is attached.
    currentActivity?.runOnUiThread {
      currentActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }

  @ReactMethod
  fun disableSecureFlag() {
    currentActivity?.runOnUiThread {
      currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }
}
