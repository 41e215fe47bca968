/*
 * Exposes a shared audio player to JavaScript: each @ReactMethod forwards to the
 * AudioPlayerManager instance and settles its promise. A call resolves null, or an isPlaying map
 * for the status query, on success; on failure it rejects with a per-method code and the exception
 * message. Completion and error callbacks registered at construction reach JavaScript as device
 * events, not through any promise.
 */
package com.normetix

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AudioPlayerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Obtained through getInstance, so the player is shared with any other holder of that
     * instance. It must be declared above the init block, because Kotlin runs initializers in
     * source order and setupCallbacks reads it.
     */
    private val audioPlayerManager: AudioPlayerManager = AudioPlayerManager.getInstance(reactContext)

    override fun getName(): String {
        return "AudioPlayerModule"
    }

    init {
        // 设置回调
        setupCallbacks()
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript receives these events only by subscribing
     * to the names used below; params may be null, as for completion.
     */
    private fun sendEvent(eventName: String, params: WritableMap?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    private fun setupCallbacks() {
        audioPlayerManager.setOnPlaybackComplete {
            sendEvent("onPlaybackComplete", null)
        }

        // The error string reaches JavaScript as the error field of the onPlaybackError payload.
        audioPlayerManager.setOnPlaybackError { error ->
            val params = Arguments.createMap().apply {
                putString("error", error)
            }
            sendEvent("onPlaybackError", params)
        }
    }

    @ReactMethod
    fun play(url: String, promise: Promise) {
        try {
            audioPlayerManager.play(url)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("PLAY_ERROR", e.message)
        }
    }

    @ReactMethod
    fun pause(promise: Promise) {
        try {
            audioPlayerManager.pause()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("PAUSE_ERROR", e.message)
        }
    }

    @ReactMethod
    fun resume(promise: Promise) {
        try {
            audioPlayerManager.resume()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("RESUME_ERROR", e.message)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            audioPlayerManager.stop()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", e.message)
        }
    }

    @ReactMethod
    fun setVolume(volume: Float, promise: Promise) {
        try {
            audioPlayerManager.setVolume(volume)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("VOLUME_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getPlayStatus(promise: Promise) {
        try {
            val params = Arguments.createMap().apply {
                putBoolean("isPlaying", audioPlayerManager.isPlaying())
            }
            promise.resolve(params)
        } catch (e: Exception) {
            promise.reject("STATUS_ERROR", e.message)
        }
    }

}
