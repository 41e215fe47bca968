/*
 * Gives React Native access to the UMeng SDK as UMengModule. init configures the SDK for a phone
 * device against the current activity, and getOAID returns the device OAID through a promise.
 */
package com.normetix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.umeng.commonsdk.UMConfigure

class UMengModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val _reactContext: ReactApplicationContext = reactContext

  override fun getName(): String {
    return "UMengModule"
  }

  @ReactMethod
  fun init() {
    UMConfigure.init(
        _reactContext.currentActivity,
        "YOUR_UMENG_APP_KEY",  // umeng_app_key
        "android",
        UMConfigure.DEVICE_TYPE_PHONE,
        ""
    )
  }

  @ReactMethod
  fun getOAID(promise: Promise) {
    // Resolves with the OAID string, or rejects with code OAID_ERROR when the callback delivers
    // null.
    UMConfigure.getOaid(_reactContext.currentActivity) { result ->
      if (result != null) {
        promise.resolve(result)
      } else {
        promise.reject("OAID_ERROR", "Failed to get OAID")
      }
    }
  }
}
