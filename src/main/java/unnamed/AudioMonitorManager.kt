package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.normetix.AsyncStorageHelper
import com.normetix.AudioMonitorModule

/**
 * While monitoring, plays the picked sound when a recording starts and stops it when the
 * recording stops. Recordings are told by AudioMonitorModule's broadcasts and by the system.
 */
class AudioMonitorManager(private val context: Context) {
	private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
	private val storage = AsyncStorageHelper(context)
	private val playHelper = PlayerHelperTask.create(context)
	private val handler = Handler(Looper.getMainLooper())

	private var isMonitoring = false
	private var isRecording = false

	// Set only by startMonitoringFor10Seconds; otherwise the sound stored under "audio_path" plays.
	private var audioPath: String? = null

	private val receiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			onRecordingChanged(intent?.action == AudioMonitorModule.ACTION_RECORDING_STARTED)
		}
	}

	private val recordingCallback = object : AudioManager.AudioRecordingCallback() {
		override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
			onRecordingChanged(!configs.isNullOrEmpty())
		}
	}

	/**
	 * A call while already monitoring registers nothing more.
	 */
	fun startMonitoring() {
		if (isMonitoring) return
		isMonitoring = true
		val filter = IntentFilter().apply {
			addAction(AudioMonitorModule.ACTION_RECORDING_STARTED)
			addAction(AudioMonitorModule.ACTION_RECORDING_STOPPED)
		}
		ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
		audioManager.registerAudioRecordingCallback(recordingCallback, null)
	}

	fun stopMonitoring() {
		handler.removeCallbacksAndMessages(null)
		onRecordingChanged(false)
		if (!isMonitoring) return
		isMonitoring = false
		context.unregisterReceiver(receiver)
		audioManager.unregisterAudioRecordingCallback(recordingCallback)
	}

	/**
	 * Monitors with audioPath as the sound, ends itself after 10 seconds and then calls onTimeout.
	 */
	fun startMonitoringFor10Seconds(audioPath: String, onTimeout: () -> Unit) {
		this.audioPath = audioPath
		startMonitoring()
		handler.removeCallbacksAndMessages(null)
		handler.postDelayed({
			stopMonitoring()
			this.audioPath = null
			onTimeout()
		}, 10_000)
	}

	private fun onRecordingChanged(recording: Boolean) {
		if (recording == isRecording) return
		isRecording = recording
		if (!recording) {
			playHelper.stop()
			return
		}
		// PlayerHelperTask streams a .pcm file and hands any other file to MediaPlayer.
		playHelper.play(audioPath ?: storage.getValue("audio_path") ?: return)
	}
}
