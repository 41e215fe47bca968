/*
 * Process-wide wrapper around one OnlineAudioPlayer: getInstance creates it once under a lock,
 * callers register completion and error callbacks, and each play call passes on the callbacks set
 * at that moment; the other controls forward straight to the player.
 */
package com.normetix

import android.content.Context

/**
 * One per process: streams URLs through a single OnlineAudioPlayer and hands each play the
 * completion and error handlers set here.
 */
class AudioPlayerManager private constructor(context: Context) {
    /**
     * Holding the application context rather than the caller's keeps the singleton from retaining
     * an Activity.
     */
    private val player = OnlineAudioPlayer(context.applicationContext)
    private var onPlaybackComplete: (() -> Unit)? = null
    private var onPlaybackError: ((String) -> Unit)? = null

    fun setOnPlaybackComplete(callback: () -> Unit) {
        onPlaybackComplete = callback
    }

    fun setOnPlaybackError(callback: (String) -> Unit) {
        onPlaybackError = callback
    }

    fun play(url: String) {
        // The handlers are read here, so setting new ones later does not reach a play already
        // started.
        player.play(url, onError = onPlaybackError, onComplete = onPlaybackComplete)
    }

    fun pause() = player.pause()

    fun resume() = player.resume()

    fun stop() = player.stop()

    fun setVolume(volume: Float) = player.setVolume(volume)

    fun isPlaying(): Boolean = player.isPlaying()

    companion object {
        @Volatile
        private var instance: AudioPlayerManager? = null

        fun getInstance(context: Context): AudioPlayerManager =
            instance ?: synchronized(this) {
                // The unlocked read skips the lock once an instance exists, and this second read
                // stops two threads from each building a player; only the first caller's context
                // is used.
                instance ?: AudioPlayerManager(context).also { instance = it }
            }
    }
}
