/*
 * Exposes a React Native module named "AudioMonitorModule" that forwards JS calls to native code.
 * startMonitoring hands the path to AudioMonitorManager and resolves its promise once that call
 * returns, so JS learns that monitoring has ended only from the "onMonitoringTimeout" event. The
 * two record actions send broadcasts that carry the action strings held in the companion object.
 */
package com.normetix

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import unnamed.AudioMonitorManager

class AudioMonitorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext)  {
  override fun getName(): String {
    return "AudioMonitorModule"
  }
  private var audioManagerHelper: AudioMonitorManager? = AudioMonitorManager(reactContext)

  @ReactMethod
  fun startMonitoring(audioPath: String, promise: Promise) {
    try {
      audioManagerHelper?.startMonitoringFor10Seconds(audioPath) {
        // Handle the end of the monitoring time
        sendEvent("onMonitoringTimeout", null)
      }
      // The promise is rejected with code "ERROR" only if starting throws; the end of monitoring
      // never settles it.
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("ERROR", e.message ?: "Unknown error")
    }
  }

  // Send an event to JS (e.g., when the monitoring completes)
  private fun sendEvent(eventName: String, params: WritableMap?) {
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  @ReactMethod
  fun startRecordAction() {
    // Emit a broadcast to start recording
    reactApplicationContext.applicationContext.sendBroadcast(Intent(
      ACTION_RECORDING_STARTED))
  }

  @ReactMethod
  fun stopRecordAction() {
    // Emit a broadcast to stop recording
    reactApplicationContext.applicationContext.sendBroadcast(Intent(
      ACTION_RECORDING_STOPPED))
  }
  companion object {
    /**
     * Receivers must register for these exact strings to get the broadcasts.
     */
    const val ACTION_RECORDING_STARTED = "com.example.ACTION_RECORDING_STARTED"
    const val ACTION_RECORDING_STOPPED = "com.example.ACTION_RECORDING_STOPPED"
  }
}
