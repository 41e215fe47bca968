/*
 * Plays audio files: a path ending in .pcm is streamed as raw mono 16-bit samples through an
 * AudioTrack on a background thread, and any other path is handed to AudioPlayerHelper. The fields
 * isPlaying, audioTrack and playbackThread are shared between the calling thread and that playback
 * thread. The thread keeps writing only while audioTrack still refers to the track it started
 * with. Instances come from create(), whose AudioConfig picks the preferred output device type.
 */
package unnamed

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import com.normetix.FileUtils
import com.normetix.helper.AudioPlayerHelper
import com.normetix.helper.PlaybackListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class PlayerHelperTask private constructor(
	private val context: Context,
	private val config: AudioConfig
) {
	/**
	 * Receives every non-PCM path; stop, pause and resume act on it as well as on the track.
	 */
	private val audioPlayer: AudioPlayerHelper = AudioPlayerHelper.create(context)

	/**
	 * Guards pause() and resume() so that each runs only when the state actually changes.
	 */
	private var isPlaying = false
	private var audioTrack: AudioTrack? = null
	private var playbackThread: Thread? = null

	fun stop() {
		isPlaying = false
		audioPlayer.stopPlayer()

		playbackThread?.interrupt()
		playbackThread = null

		// Setting audioTrack to null below is what ends the playback loop, which compares
		// audioTrack with its own track.
		audioTrack?.let {
			if (it.playState == AudioTrack.PLAYSTATE_PLAYING) {
				it.stop()
			}
			it.release()
		}
		audioTrack = null
	}

	fun pause() {
		if (isPlaying) {
			audioTrack?.pause()
			audioPlayer.pausePlayer()

			isPlaying = false
		}
	}

	fun resume()
	{
		if (!isPlaying) {
			audioTrack?.play()
			audioPlayer.resumePlayer()

			isPlaying = true
		}
	}

	/**
	 * A null rate falls back to 24000 Hz. At that rate, mono 16-bit data uses 48000 bytes per
	 * second of file.
	 */
	fun play(path: String, listener: PlaybackListener? = null, rate: Int? = 24000) {
		// Releases any previous track and thread before the fields are replaced.
		stop()
		try {
			if (!path.endsWith(".pcm")) {
				audioPlayer.startPlayer(path, listener)
				return
			}
			val file = File(path)
			// A missing file returns without calling the listener.
			if (!file.exists()) return

			val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
			// Null when no output of config.deviceType exists, in which case the track keeps
			// default routing.
			val outputDevice = findOutputDevice(audioManager, config.deviceType)


			// 配置音频属性
			val attributes = AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setFlags(4) // FLAG_SCO
				.setLegacyStreamType(AudioManager.STREAM_MUSIC)
				.build()

			// 配置音频格式 - 根据文件类型动态设置采样率
			var sampleRate =
				rate ?: 24000 // 默认采样率


			// 为MP3使用输出设备的采样率
			if (outputDevice != null && path.endsWith(".mp3")) {
				sampleRate = outputDevice.sampleRates.firstOrNull() ?: 44100
			}

			// These values must match the arguments passed to getMinBufferSize below.
			val format = AudioFormat.Builder()
				.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setSampleRate(sampleRate)
				.build()

			// 计算最小缓冲区大小
			val minBufferSize = AudioTrack.getMinBufferSize(
				sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT
			)

			// 创建AudioTrack
			audioTrack = AudioTrack(
				attributes,
				format,
				minBufferSize,
				AudioTrack.MODE_STREAM,
				AudioManager.AUDIO_SESSION_ID_GENERATE
			).apply {
				outputDevice?.let { setPreferredDevice(it) }
			}

			audioTrack?.play()
			// This is set before the thread starts, so pause() works immediately.
			isPlaying = true
			// The thread plays into this track only, and only while it is the current one.
			val track = audioTrack

			// 开始播放线程
			playbackThread = Thread(
				{
					// Each read fills at most one minimum-sized buffer. A short read is written
					// with its real length.
					val buffer = ByteArray(minBufferSize)

					var inputStream: FileInputStream? = null
					try {
						inputStream = FileInputStream(file)

						// stop() or a later play() replacing the track ends this loop. pause() does
						// not: the write below waits until resume().
						while (audioTrack === track) {
							val bytesRead = inputStream.read(buffer)
							if (bytesRead != -1) {
								track?.write(buffer, 0, bytesRead)
								continue
							}

							// 播放完成后停止
							stop()
							// stop() has already cleared audioTrack, so the loop exits after this
							// callback, which runs on the playback thread.
							listener?.onPlayComplete()
						}
					} catch (e: Exception) {
						// An exception without a message is passed on as an empty message.
						listener?.onError(e.message ?: "")
					} finally {
						inputStream?.close()
						// A later play() owns the fields now, so only this playback is stopped.
						if (audioTrack === track) stop()
					}
				}, "AudioPlaybackThread"
			).apply { start() }

		} catch (e: SecurityException) {
			// Only SecurityException is caught here; other exceptions propagate to the caller.
			listener?.onError("File access denied")
		}
	}

	/**
	 * Decodes the first track of a compressed file into a temporary PCM file under
	 * documentDir/audio and returns its path. A .pcm path is returned unchanged, and an empty path
	 * gives null. Extractor samples are fed into the MediaCodec, and each output buffer's bytes
	 * are appended to the file.
	 */
	private fun decodeAudioToPcm(inputAudioFile: String): String? {
		if (inputAudioFile.isEmpty()) {
			return null
		}

		// 检查文件是否已经是PCM格式
		if (inputAudioFile.endsWith(".pcm")) {
			return inputAudioFile
		}

		val extractor = MediaExtractor()
		val outputFile = File.createTempFile("temp_audio_pcm", ".pcm", File(FileUtils(context).dirs.documentDir+"/audio"))
		var decoder: MediaCodec? = null
		var outputStream: FileOutputStream? = null
		try {

			extractor.setDataSource(inputAudioFile)
			extractor.selectTrack(0)
			val format = extractor.getTrackFormat(0)
			val mime = format.getString(MediaFormat.KEY_MIME)!!

			decoder = MediaCodec.createDecoderByType(mime)
			decoder.configure(format, null, null, 0)
			decoder.start()

			val bufferInfo = MediaCodec.BufferInfo()
			outputStream = FileOutputStream(outputFile)
			var isEOS = false

			while (!isEOS) {
				if (!isEOS) {
					// Both dequeue calls wait at most 10000 µs, which is 10 ms.
					val index = decoder.dequeueInputBuffer(10000)
					if (index >= 0) {
						val inputBuffer = decoder.getInputBuffer(index)!!
						val sampleSize = extractor.readSampleData(inputBuffer, 0)
						if (sampleSize < 0) {
							decoder.queueInputBuffer(
								index, 0, 0, 0,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM
							)
							// An empty end-of-stream buffer is queued once readSampleData reports
							// no more samples.
							isEOS = true
						} else {
							decoder.queueInputBuffer(
								index, 0, sampleSize,
								extractor.sampleTime, 0
							)
							extractor.advance()
						}
					}
				}

				val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000)
				if (outputIndex >= 0) {
					val outputBuffer = decoder.getOutputBuffer(outputIndex)!!
					val buffer = ByteArray(bufferInfo.size)
					outputBuffer.get(buffer)
					outputBuffer.clear()
					outputStream.write(buffer, 0, buffer.size)
					decoder.releaseOutputBuffer(outputIndex, false)
				}
			}
		} catch (e: IOException) {
			// The finally block below still releases the codec, the extractor and the stream.
			return null
		} finally {
			try {
				decoder?.stop()
				decoder?.release()
				extractor.release()
				outputStream?.close()
			} catch (e: IOException) {
				e.printStackTrace()
			}
		}

		return outputFile.absolutePath
	}

	fun setVolume(volume: Float) {
		// Affects only the PCM track, not audioPlayer.
		audioTrack?.setVolume(volume)
	}

	// 查找可用的输出设备
	private fun findOutputDevice(audioManager: AudioManager, deviceType: Int): AudioDeviceInfo? {
		// Returns the first matching device in getDevices order.
		return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
			.firstOrNull { it.type == deviceType }
	}

	// 创建音频属性
	private fun createAudioAttributes(config: AudioConfig): AudioAttributes {
		return AudioAttributes.Builder()
			.setUsage(config.usage)
			.setContentType(config.contentType)
			.apply {
				// setAllowedCapturePolicy exists only from Android 10 (Q).
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_SYSTEM)
				}
			}
			.build()
	}
	private fun calculateBufferSize(sampleRate: Int, channelConfig: Int): Int {
		val minBufferSize = AudioTrack.getMinBufferSize(
			sampleRate,
			channelConfig,
			config.encoding
		)
		// Both error codes are negative. Otherwise the minimum is doubled, so a minimum of 4000
		// bytes gives 8000.
		return if (minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR) {
			// 如果获取失败，使用一个合理的默认值
			16384
		} else {
			minBufferSize * 2 // 缓冲区加倍
		}
	}

	companion object {
		/**
		 * The default AudioConfig prefers the built-in speaker.
		 */
		fun create(context: Context, config: AudioConfig = AudioConfig()): PlayerHelperTask {
			return PlayerHelperTask(context, config)
		}
	}

	// 配置参数
	data class AudioConfig(
		val deviceType: Int = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
		val usage: Int = AudioAttributes.USAGE_MEDIA,
		val contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC,
		val encoding: Int = AudioFormat.ENCODING_PCM_16BIT,
		val transferMode: Int = AudioTrack.MODE_STREAM,
		val streamBufferSize: Int = 4096
	){
		class Builder
	}
}
