/*
 * Records audio to a file with MediaRecorder and plays audio files with MediaPlayer, one recorder
 * and one player per instance. Each start, pause, resume and stop method checks the nullable
 * recorder or player field and a playing flag, and returns false instead of throwing. A non-null
 * field means a session is live, and the background progress threads poll that field to decide
 * when to exit. Pausing and resuming a recording keep elapsed-time bookkeeping, so the reported
 * duration leaves out paused spans. The player frees itself and clears its field on completion or
 * error, so a later start builds a new one.
 */
package com.normetix

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlin.math.log10

/**
 * 音频工具类，支持录音和播放功能
 */
class AudioUtils(private val context: Context) {
    companion object {
        private const val TAG = "AudioUtils"
    }

    /**
     * Non-null only between a successful startRecorder and stopRecorder, and startRecorder refuses
     * to run while it is set.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True while the recorder is actually capturing; pause clears it, so the progress thread idles
     * instead of reporting.
     */
    private var isRecording = false
    /**
     * True while the player is running; pausePlayer needs it set and resumePlayer needs it
     * cleared, so each only runs from the opposite state.
     */
    private var isPlay = false
    /**
     * Timestamps in SystemClock.elapsedRealtime milliseconds, which keeps counting through deep
     * sleep.
     */
    private var pausedRecordTime: Long = 0
    /**
     * Sum of all paused spans in the current recording, subtracted from wall time to get the
     * recorded duration.
     */
    private var totalPausedRecordTime: Long = 0
    /**
     * Stored in a field because the recording progress thread reads it from this field rather than
     * from a parameter.
     */
    private var onProgress: ((Long, Int) -> Unit)? = null
    private var originalVolume: Int = 0

    // 用于系统音频管理
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val storage = AsyncStorageHelper(context)

    /**
     * Defaults give 44.1 kHz stereo AAC in an MPEG-4 container at 128 kbps.
     */
    data class RecorderConfig(
        val audioSource: Int = MediaRecorder.AudioSource.MIC,
        val outputFormat: Int = MediaRecorder.OutputFormat.MPEG_4,
        val audioEncoder: Int = MediaRecorder.AudioEncoder.AAC,
        val samplingRate: Int = 44100,
        val encodingBitRate: Int = 128000,
        val channels: Int = 2
    )

    /**
     * 开始录音
     */
    fun startRecorder(
        outputPath: String,
        config: RecorderConfig = RecorderConfig(),
        onProgress: ((duration: Long, decibels: Int) -> Unit)? = null
    ): Boolean {
        // Returns false while a recording is already in progress.
        if (mediaRecorder != null) return false

        this.onProgress = onProgress

        try {
            // Android 12 (API 31) and up use the constructor that takes a Context; older releases
            // only have the no-argument one.
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }.apply {
                // MediaRecorder requires this order: source, then format, then encoder and its
                // settings, then output file, then prepare, then start.
                setAudioSource(config.audioSource)
                setOutputFormat(config.outputFormat)
                setAudioEncoder(config.audioEncoder)
                setAudioSamplingRate(config.samplingRate)
                setAudioEncodingBitRate(config.encodingBitRate)
                setAudioChannels(config.channels)
                setOutputFile(outputPath)

                prepare()
                // Resets the pause total before start so a new recording doesn't inherit paused
                // time from the last one.
                totalPausedRecordTime = 0
                start()
            }

            isRecording = true
            
            // 启动进度回调
            onProgress?.let {
                // The progress thread is only started when a callback was given.
                startRecordingProgress()
            }

            return true
        } catch (e: Exception) {
            Log.e(TAG, "startRecorder error: ${e.message}")
            mediaRecorder?.release()
            mediaRecorder = null
            return false
        }
    }

    /**
     * 暂停录音
     */
    fun pauseRecorder(): Boolean {
        if (mediaRecorder == null || !isRecording) return false

        try {
            mediaRecorder!!.pause()
            // For example, pausing at 5000 ms and resuming at 8000 ms later adds 3000 ms to
            // totalPausedRecordTime.
            pausedRecordTime = SystemClock.elapsedRealtime()
            isRecording = false
            return true
        } catch (e: Exception) {
            Log.e(TAG, "pauseRecorder error: ${e.message}")
        }
        return false
    }

    /**
     * 继续录音
     */
    fun resumeRecorder(): Boolean {
        if (mediaRecorder == null) return false

        try {
            mediaRecorder!!.resume()
            totalPausedRecordTime += SystemClock.elapsedRealtime() - pausedRecordTime
            isRecording = true
            return true
        } catch (e: Exception) {
            Log.e(TAG, "resumeRecorder error: ${e.message}")
        }
        return false
    }

    /**
     * 停止录音
     */
    fun stopRecorder(): Boolean {
        try {
            // Cleared before stop so the progress thread stops reporting; nulling the recorder
            // below then ends that thread.
            isRecording = false
            mediaRecorder?.apply {
                stop()
                release()
            }
            mediaRecorder = null
            return true
        } catch (e: Exception) {
            Log.e(TAG, "stopRecorder error: ${e.message}")
            // Release the recorder and clear the field even when stop() throws, otherwise the
            // non-null check in startRecorder would block every later start.
            mediaRecorder?.release()
            mediaRecorder = null
            return false
        }
    }

    /**
     * 开始播放
     */
    fun startPlayer(
        path: String,
        onProgress: ((duration: Int, position: Int) -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ): Boolean {
        if (mediaPlayer != null) {
            // An existing player that is stopped past its first millisecond resumes from its
            // position, as resumePlayer does. Any other existing player makes the call return false.
            if (!mediaPlayer!!.isPlaying && mediaPlayer!!.currentPosition > 1) {
                mediaPlayer!!.start()
                isPlay = true
                return true
            }
            return false
        }

        try {
            // Checks the file before creating a player, so a missing path reports through onError
            // and leaves no player behind.
            val file = File(path)
            if (!file.exists()) {
                onError?.invoke("文件不存在: $path")
                return false
            }

            mediaPlayer = MediaPlayer().apply {
                setDataSource(path)
                // Playback and the progress thread start from this listener, not right after
                // prepare() returns.
                setOnPreparedListener { player ->
                    player.start()
                    isPlay = true
                    startPlayingProgress(onProgress)
                }
                
                setOnCompletionListener {
                    isPlay = false
                    onComplete?.invoke()
                    // Releasing and nulling the field here ends the playback progress loop and
                    // lets the next startPlayer build a fresh player.
                    it.reset()
                    it.release()
                    mediaPlayer = null
                }
                
                setOnErrorListener { player, what, extra ->
                    val errorMessage = when (what) {
                        MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "不支持的音频格式"
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> "未知错误"
                        else -> "播放错误: $what, $extra"
                    }
                    // Frees the player and nulls the field as the completion listener does, so the
                    // next startPlayer builds a new one instead of reusing the errored one.
                    isPlay = false
                    player.reset()
                    player.release()
                    mediaPlayer = null
                    onError?.invoke(errorMessage)
                    // Returning true tells MediaPlayer the error was handled, so the completion
                    // listener is not called as well.
                    true
                }
                
                // A synchronous prepare, so it blocks the calling thread while the file is opened
                // and parsed.
                prepare()
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "startPlayer error: ${e.message}")
            onError?.invoke("播放失败: ${e.message}")
            mediaPlayer?.release()
            mediaPlayer = null
            return false
        }
    }

    /**
     * 暂停播放
     */
    fun pausePlayer(): Boolean {
        if (mediaPlayer == null || !isPlay) return false
        
        try {
            mediaPlayer?.pause()
            isPlay = false
            return true
        } catch (e: Exception) {
            Log.e(TAG, "pausePlayer error: ${e.message}")
            return false
        }
    }

    /**
     * 继续播放
     */
    fun resumePlayer(): Boolean {
        if (mediaPlayer == null || isPlay) return false
        
        try {
            mediaPlayer?.start()
            isPlay = true
            return true
        } catch (e: Exception) {
            Log.e(TAG, "resumePlayer error: ${e.message}")
            return false
        }
    }

    /**
     * 停止播放
     */
    fun stopPlayer(): Boolean {
        // With no player there is nothing to stop, so this counts as success.
        if (mediaPlayer == null) return true
        
        try {
            mediaPlayer?.apply {
                stop()
                reset()
                release()
            }
            mediaPlayer = null
            isPlay = false
            return true
        } catch (e: Exception) {
            Log.e(TAG, "stopPlayer error: ${e.message}")
            return false
        }
    }

    /**
     * 设置播放速度
     */
    fun setPlaybackSpeed(speed: Float): Boolean {
        if (mediaPlayer == null) return false
        
        try {
            // Reads the current playback params and changes only the speed, so other settings such
            // as pitch stay as they were.
            mediaPlayer!!.playbackParams = mediaPlayer!!.playbackParams.setSpeed(speed)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "setPlaybackSpeed error: ${e.message}")
        }
        return false
    }

    /**
     * 设置音量
     */
    fun setVolume(volume: Float): Boolean {
        if (mediaPlayer == null) return false
        
        try {
            // Applies the same gain to the left and right channels; MediaPlayer expects a scalar
            // from 0.0 to 1.0.
            mediaPlayer?.setVolume(volume, volume)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "setVolume error: ${e.message}")
            return false
        }
    }

    /**
     * 启动录音进度更新
     */
    private fun startRecordingProgress() {
        // Duration is measured from this call, so with no pauses it starts near 0 and rises by
        // about 100 ms per callback.
        val startTime = SystemClock.elapsedRealtime()
        Thread {
            // Runs until stop clears the recorder and waits out a pause, so progress goes on after
            // resume. Callbacks arrive on this background thread about every 100 ms.
            while (mediaRecorder != null) {
                if (!isRecording) { Thread.sleep(100); continue }
                // For example, with 10000 ms elapsed since start and 3000 ms paused, the callback
                // reports 7000 ms.
                val currentTime = SystemClock.elapsedRealtime() - startTime - totalPausedRecordTime
                val amplitude = mediaRecorder?.maxAmplitude ?: 0
                // Converts peak amplitude to dBFS against the 16-bit maximum: 32767 gives 0 and
                // 3277 gives about -20. Zero amplitude, including the 0 returned by the first read
                // after start, reports -160 instead of taking log10 of 0.
                val db = if (amplitude > 0) 20 * log10(amplitude / 32767.0) else -160.0
                
                onProgress?.invoke(currentTime, db.toInt())
                Thread.sleep(100) // 100ms 更新一次
            }
        }.start()
    }

    /**
     * 启动播放进度更新
     */
    private fun startPlayingProgress(onProgress: ((Int, Int) -> Unit)?) {
        // With no callback there is nothing to report, so no thread is started.
        if (onProgress == null) return
        
        Thread {
            // Stops once completion, an error or stop nulls the player and waits out a pause, so
            // progress goes on after a resume. The callback runs off the main thread.
            while (mediaPlayer != null) {
                if (!isPlay) { Thread.sleep(100); continue }
                mediaPlayer?.let { player ->
                    // The player may be released between the check above and these calls, which
                    // then throw: that ends the loop as the release does.
                    val (duration, position) = try {
                        player.duration to player.currentPosition
                    } catch (e: IllegalStateException) {
                        return@Thread
                    }
                    // Duration and position are in milliseconds, as MediaPlayer reports them.
                    onProgress(duration, position)
                }
                Thread.sleep(100) // 100ms 更新一次
            }
        }.start()
    }
}
