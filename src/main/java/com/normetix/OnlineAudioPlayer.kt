package com.normetix

import android.content.Context
import android.os.Handler
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Streams one URL at a time through a single ExoPlayer and rebuilds the player for each new play()
 * call.
 */
class OnlineAudioPlayer(private val context: Context) {
    private var player: ExoPlayer? = null
    private var currentUrl: String? = null

    fun play(
        url: String,
        onProgress: ((Long, Long) -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // 如果是同一个URL且正在播放，则不重新开始
        if (currentUrl == url && player?.isPlaying == true) return

        // 释放之前的实例
        release()

        // Set before the build, so if the build throws, currentUrl still holds the URL while
        // player stays null.
        currentUrl = url
        try {
            player = ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(url))

                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_ENDED -> onComplete?.invoke()
                            else -> {}
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        onError?.invoke(error.message ?: "Unknown error")
                    }
                })

                // Playback starts once preparation finishes. STATE_READY also recurs after
                // buffering, for example after seekTo, and leaves a pause in place.
                playWhenReady = true
                prepare()
            }

            // 如果需要进度回调
            onProgress?.let { startProgressUpdate(it) }
        } catch (e: Exception) {
            onError?.invoke(e.message ?: "Failed to initialize player")
        }
    }

    fun pause() {
        player?.pause()
    }

    fun resume() {
        player?.play()
    }

    fun stop() {
        player?.stop()
    }

    fun setVolume(volume: Float) {
        player?.volume = volume
    }

    fun release() {
        player?.release()
        player = null
        currentUrl = null
    }

    fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    fun isPlaying(): Boolean = player?.isPlaying ?: false

    /**
     * Returns 0 only when there is no player. An unprepared player reports ExoPlayer's own value
     * for an unknown duration.
     */
    fun getDuration(): Long = player?.duration ?: 0
    fun getCurrentPosition(): Long = player?.currentPosition ?: 0

    private fun startProgressUpdate(onProgress: (Long, Long) -> Unit) {
        // 每 500ms 上报一次进度，播放器释放或被下一次 play() 替换后结束
        val startedPlayer = player ?: return
        val handler = Handler(startedPlayer.applicationLooper)
        Thread {
            while (true) {
                // Reads the field on every pass, so the loop ends once release() sets it to null or
                // a later play() replaces the player. ExoPlayer is read on its application thread
                // only, so onProgress runs there, not on this background thread.
                val currentPlayer = player?.takeIf { it === startedPlayer } ?: return@Thread
                handler.post {
                    if (currentPlayer.isPlaying) {
                        val duration = currentPlayer.duration
                        onProgress(currentPlayer.currentPosition, duration)
                    }
                }
                Thread.sleep(500)
            }
        }.start()
    }
}
