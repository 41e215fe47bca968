package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream

/**
 * Records the microphone into one file as raw 16 kHz mono 16-bit PCM.
 */
class AudioRecorderManager(context: Context) {
	private var audioRecord: AudioRecord? = null
	private var recordingThread: Thread? = null

	@Volatile
	private var isRecording = false

	/**
	 * About every 100 ms, onProgress(duration, position) gets the milliseconds since the start and
	 * the milliseconds of audio written so far. It runs on the recording thread.
	 */
	@SuppressLint("MissingPermission")
	fun startRecording(path: String, onProgress: (Long, Long) -> Unit) {
		// Ends an earlier recording first, so one manager writes one file at a time.
		stopRecording()
		File(path).parentFile?.mkdirs()
		val output = FileOutputStream(path)
		val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
		val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
		record.startRecording()
		audioRecord = record
		isRecording = true

		recordingThread = Thread(
			{
				// Reads of 20 ms, so progress comes about every 100 ms whatever the device's buffer size.
				val buffer = ByteArray(SAMPLE_RATE * 2 / 50)
				val startTime = System.currentTimeMillis()
				var lastProgress = 0L
				var written = 0L
				output.use {
					while (isRecording) {
						val read = record.read(buffer, 0, buffer.size)
						if (read > 0) {
							it.write(buffer, 0, read)
							written += read
						}
						val duration = System.currentTimeMillis() - startTime
						if (duration - lastProgress >= 100) {
							lastProgress = duration
							// 2 bytes per sample, so 32 bytes make one millisecond.
							onProgress(duration, written * 1000 / (SAMPLE_RATE * 2))
						}
					}
				}
			}, "AudioRecordingThread"
		).apply { start() }
	}

	/**
	 * Returns once the recording thread has written its last buffer and closed the file.
	 */
	fun stopRecording() {
		isRecording = false
		audioRecord?.stop()
		recordingThread?.join()
		recordingThread = null
		audioRecord?.release()
		audioRecord = null
	}

	companion object {
		private const val SAMPLE_RATE = 16000
		private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
		private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
	}
}
