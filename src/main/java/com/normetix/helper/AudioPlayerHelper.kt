package com.normetix.helper

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

/**
 * 音频播放器辅助类
 *
 * 该类封装了 Android 系统的 [MediaPlayer]，提供便捷的音频播放控制方法。
 * 支持从文件路径播放本地音频，自动处理播放状态管理和错误处理。
 *
 * ## 使用示例
 * ```kotlin
 * val audioHelper = AudioPlayerHelper.create(context)
 * audioHelper.startPlayer("/path/to/audio.aac", object : PlaybackListener {
 *     override fun onPlayComplete() {
 *         // 播放完成处理
 *     }
 *     override fun onError(message: String) {
 *         // 错误处理
 *     }
 * })
 * ```
 *
 * @property context Android 上下文，用于获取 MediaPlayer 资源
 * @see PlaybackListener 播放回调接口
 */
class AudioPlayerHelper private constructor(private val context: Context) {

    /** MediaPlayer 实例，负责实际的音频播放 */
    private var mediaPlayer: MediaPlayer? = null

    /** 音频播放监听器，用于回调播放事件（完成/错误等） */
    private var playListener: PlaybackListener? = null

    /** 当前正在播放的音频文件路径，用于避免重复播放同一文件 */
    @Volatile
    private var currentPlayPath: String? = null

    /** 播放状态标志，true 表示正在播放，false 表示已暂停或未播放 */
    @Volatile
    private var isPlaying: Boolean = false

    /** 准备完成标志，true 表示播放器已准备好，可以暂停和恢复 */
    @Volatile
    private var isPrepared: Boolean = false

    /** 播放进度线程，停止播放时会被中断 */
    private var progressThread: Thread? = null

    companion object {
        /**
         * 创建 AudioPlayerHelper 实例
         *
         * @param context Android 上下文（通常为 Activity 或 Application）
         * @return AudioPlayerHelper 实例
         */
        fun create(context: Context): AudioPlayerHelper {
            return AudioPlayerHelper(context)
        }
    }

    /**
     * 开始播放指定路径的音频文件
     *
     * 该方法会检查文件是否存在、停止其他文件的播放、设置新数据源后异步准备并播放。
     * 如果相同文件正在播放，会直接返回 true。
     *
     * @param path 本地音频文件路径
     * @param listener 播放事件监听器，接收播放完成和错误回调
     * @return true 表示播放启动成功，false 表示失败
     */
    fun startPlayer(path: String, listener: PlaybackListener? = null): Boolean {
        // The listener is replaced even when this call fails, so callbacks from a player that is
        // still running go to the newest listener.
        playListener = listener

        val file = File(path)
        if (!file.exists()) {
            listener?.onError("文件不存在: $path")
            return false
        }

        // 如果是不同文件，或同一文件已暂停或仍在准备，先停止当前播放
        if (currentPlayPath != path || !isPlaying) {
            // A different path, or the same one paused or still preparing, tears down the old
            // player first, which also clears currentPlayPath and isPlaying.
            stopPlayer()
        } else {
            // 同一文件已经在播放，直接返回成功
            return true
        }

        try {
            val player = createMediaPlayer(path)
            // prepareAsync returns at once. Playback starts only in the prepared listener, so a
            // true result means preparation began, not that sound is playing.
            player.prepareAsync()
            // The path is stored only after setup succeeded. If an exception is thrown, it keeps
            // what stopPlayer left, and the player that createMediaPlayer stored is released.
            currentPlayPath = path

            return true
        } catch (e: Exception) {
            handlePlayerError(e)
            return false
        }
    }

    /**
     * 创建配置好的 MediaPlayer 实例
     *
     * 该方法创建并配置 MediaPlayer，包括：
     * - 设置数据源
     * - 配置准备完成、播放完成、错误监听器
     *
     * @param path 音频文件路径
     * @return 配置好的 MediaPlayer 实例
     */
    private fun createMediaPlayer(path: String): MediaPlayer {
        return MediaPlayer().apply {
            // Stored before setup, so that stopPlayer releases it when setup throws.
            mediaPlayer = this
            setDataSource(context, Uri.parse(path))

            setOnPreparedListener {
                it.start()
                isPrepared = true
                this@AudioPlayerHelper.isPlaying = true
            }

            setOnCompletionListener {
                completePlayback()
            }

            setOnErrorListener { _, what, extra ->
                handlePlaybackError(what, extra)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
        }
    }

    /**
     * 暂停当前播放
     *
     * 仅在播放状态下才会执行暂停操作，并更新播放状态标志。
     *
     * @return true 表示暂停成功，false 表示当前未在播放或播放器不存在
     */
    fun pausePlayer(): Boolean {
        // This pauses only while isPlaying is true. A player that is still preparing has isPlaying
        // false, so it returns false.
        return mediaPlayer?.takeIf { isPlaying }?.let {
            it.pause()
            isPlaying = false
            true
        } ?: false
    }

    /**
     * 恢复播放
     *
     * 仅在暂停状态下才会执行恢复操作，从当前播放位置继续播放。
     *
     * @return true 表示恢复成功，false 表示当前未在暂停状态或播放器不存在
     */
    fun resumePlayer(): Boolean {
        // A player that is still preparing is not paused: start() would put it in the error state,
        // and it starts by itself once prepared.
        return mediaPlayer?.takeIf { isPrepared && !isPlaying }?.let {
            it.start()
            isPlaying = true
            true
        } ?: false
    }

    /**
     * 停止播放并释放资源
     *
     * 该方法会：
     * 1. 中断进度线程
     * 2. 停止播放并重置播放器
     * 3. 释放所有资源
     * 4. 清空所有相关状态
     *
     * @return true 表示停止成功
     */
    fun stopPlayer(): Boolean {
        // 停止进度线程
        progressThread?.interrupt()
        progressThread = null

        // 释放播放器资源
        mediaPlayer?.run {
            // The order is stop, reset, release. A released instance must not be reused, which is
            // why the field is set to null below.
            stop()
            reset()
            release()
        }

        // 清空状态
        mediaPlayer = null
        // Clearing the path makes the next startPlayer treat any file as new.
        currentPlayPath = null
        isPlaying = false
        isPrepared = false

        // This always returns true, including when no player existed.
        return true
    }

    /**
     * 处理播放器异常
     *
     * 将异常信息封装为错误消息，回调给监听器，并停止播放。
     *
     * @param e 播放过程中发生的异常
     */
    private fun handlePlayerError(e: Exception) {
        playListener?.onError("播放失败: ${e.message}")
        stopPlayer()
    }

    /**
     * 处理 MediaPlayer 的错误回调
     *
     * 根据错误类型和额外信息生成对应的错误消息：
     * - MEDIA_ERROR_UNKNOWN: 未知错误
     * - MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: 不支持的格式
     * - 其他情况: 显示具体的错误码
     *
     * @param what MediaPlayer 定义的错误类型码
     * @param extra 额外的错误信息码
     */
    private fun handlePlaybackError(what: Int, extra: Int) {
        val errorMessage = when (what) {
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> "未知错误"
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "不支持的音频格式"
            else -> "播放错误: $what, $extra"
        }
        playListener?.onError(errorMessage)
        stopPlayer()
    }

    /**
     * 完成播放
     *
     * 播放完成时调用，重置播放状态，停止播放器，并回调播放完成事件。
     */
    private fun completePlayback() {
        isPlaying = false
        // State is cleared before onPlayComplete runs, so the listener can start a new playback
        // from the callback without it being torn down.
        stopPlayer()
        playListener?.onPlayComplete()
    }

    /**
     * 设置播放音量
     *
     * 可以在播放过程中调整音量，不影响播放状态。
     *
     * @param volume 音量大小，范围 0.0-1.0，0 为静音，1.0 为最大音量
     * @return true 表示设置成功，false 表示播放器不存在
     */
    fun setVolume(volume: Float): Boolean {
        // The same value is used for the left and right channels. Without a player, the volume is
        // not kept for later.
        return mediaPlayer?.let { player ->
            player.setVolume(volume, volume)
            true
        } ?: false
    }
}
