/*
 * Lets JavaScript record audio into a file. startRecording checks microphone permission, creates
 * the target folder and starts AudioRecorderManager, whose progress callback becomes
 * onRecordingProgress events. stopRecording ends the recording and resolves the path that was
 * passed in. That path is kept in module state between the two calls, so one module instance
 * tracks one recording at a time. When permission is missing, the call asks for it, shows a top
 * banner and rejects at once.
 */
package com.normetix

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.snackbar.Snackbar

import java.io.File

import unnamed.AudioRecorderManager

class AudioRecordModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val _reactContext: ReactApplicationContext = reactContext
    private val audioRecorderManager = AudioRecorderManager(reactContext)

    /**
     * Holds the path of the recording in progress. It is set before the recorder starts, so it
     * stays set even when starting throws, and it is cleared only after a successful stop.
     */
    private var filePath: String = "";

    override fun getName(): String {
        return "AudioRecordModule"
    }

    @ReactMethod
    fun startRecording(outputFilePath: String, promise: Promise) {
        // Without microphone permission, permission is requested, a notice is shown and the
        // promise is rejected: recording does not start in this call. startRecording must be
        // called again after the grant.
        if (ContextCompat.checkSelfPermission(
                _reactContext,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            showPermissionExplanationDialog(outputFilePath, promise)
            return
        }
        startRecordingInternal(outputFilePath, promise)
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            // The path is resolved before being cleared; if stopping throws, the promise is
            // rejected and the path is kept.
            audioRecorderManager.stopRecording()
            promise.resolve(filePath)
            filePath = ""
        } catch (e: Exception) {
            promise.reject("STOP_RECORDING_ERROR", e.message)
        }
    }

    private fun startRecordingInternal(outputFilePath: String, promise: Promise) {
        try {
            filePath = outputFilePath
            val file = File(outputFilePath)
            // Missing parent folders are created so the recorder can open the file; mkdirs creates
            // every absent level, e.g. both a and b for a/b/c.m4a.
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            audioRecorderManager.startRecording(outputFilePath) { duration, position ->
                sendEvent("onRecordingProgress", duration, position)
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("START_RECORDING_ERROR", e.message)
        }
    }

    /**
     * requestPermissions returns before the user answers, and the banner block is queued on the UI
     * thread, so the rejection at the end is usually sent before either of them completes.
     */
    private fun showPermissionExplanationDialog(outputFilePath: String, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "Current activity is null")
            return
        }

        // 请求权限
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_RECORD_AUDIO_PERMISSION
        )

        // 显示 Snackbar
        activity.runOnUiThread {
            val rootView = activity.window.decorView.findViewById<View>(android.R.id.content)
            val snackbar = Snackbar.make(
                rootView,
                "为了让您正常使用APP的语音变声和录音功能，我们需要访问您的麦克风权限",
                Snackbar.LENGTH_INDEFINITE
            )

            // 设置 Snackbar 样式
            snackbar.view.setBackgroundColor(Color.WHITE)
            snackbar.setTextColor(Color.BLACK)
            snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)

            // 设置圆角背景
            val snackbarView = snackbar.view
            val background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 16f
                setColor(Color.WHITE)
            }
            snackbarView.background = background

            // 调整位置到屏幕顶部
            val layoutParams = snackbarView.layoutParams as FrameLayout.LayoutParams
            layoutParams.gravity = Gravity.TOP
            layoutParams.topMargin = 100 // 顶部边距
            layoutParams.marginStart = 30
            layoutParams.marginEnd = 30
            snackbarView.layoutParams = layoutParams

            // 显示 Snackbar
            snackbar.show()

            // 5 秒后自动移除 Snackbar
            Handler(Looper.getMainLooper()).postDelayed({
                snackbar.dismiss()
            }, 5000)
        }
        promise.reject("PERMISSION_DENIED", "Microphone permission not granted")
    }

    private fun sendEvent(eventName: String, duration: Long, position: Long) {
        // Duration and position are sent as doubles because bridge maps have no long type; values
        // stay exact up to 2^53.
        val params: WritableMap = Arguments.createMap()
        params.putDouble("duration", duration.toDouble())
        params.putDouble("position", position.toDouble())
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    companion object {
        /**
         * Request code passed to requestPermissions to tag this permission request in the
         * resulting callback.
         */
        private const val REQUEST_RECORD_AUDIO_PERMISSION = 200
    }
}
