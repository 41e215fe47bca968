/*
 * Lets JavaScript check and request the draw-over-other-apps permission, answering through React
 * Native callbacks that take an error first and a result second.
 */
package com.normetix

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FloatingPermissionModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "FloatingPermissionModule"
    }

    @ReactMethod
    fun checkPermission(callback: Callback) {
        try {
            // Settings.canDrawOverlays needs API 23; any exception comes back as the error message
            // with a null result.
            val hasPermission = Settings.canDrawOverlays(reactContext)
            callback.invoke(null, hasPermission)
        } catch (e: Exception) {
            callback.invoke(e.message, null)
        }
    }

    @ReactMethod
    fun requestPermission(callback: Callback) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${reactContext.packageName}"))
            // The activity is started from the application context rather than from an activity,
            // which requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            // true only means the settings screen opened; call checkPermission afterwards to learn
            // whether the permission was granted.
            callback.invoke(null, true)
        } catch (e: Exception) {
            callback.invoke(e.message, false)
        }
    }
}
