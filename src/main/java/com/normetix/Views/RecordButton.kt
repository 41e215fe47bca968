/*
 * Builds a round hold-to-record button that drives AudioRecorderManager from its touches:
 * ACTION_DOWN starts a timestamped recording, progress callbacks update the seconds shown on the
 * UI thread, and ACTION_UP or ACTION_CANCEL stops the recording and passes its path to onRecorded.
 * filePath is the shared state: it is non-null only while a recording runs, and it guards both
 * stopping and late progress updates. showLayout has to run before the button exists, and
 * setChangeStatus has no effect until then.
 */
package com.normetix.Views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.normetix.FileUtils
import com.normetix.R
import com.normetix.RecordingView
import com.normetix.RecordingViewProps
import com.normetix.dpToPx

import java.io.File

import unnamed.AudioRecorderManager

/**
 * Hold-to-record control: pressing records PCM into <documentDir>/audio/<millis>.pcm while the
 * RecordingView from recordContent() counts the seconds; releasing hands the path on.
 */
class RecordButton(context: Context) : LinearLayout(context) {

    private val recorder = AudioRecorderManager(context)
    private val recordingView = RecordingView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        // Zero seconds with the flag false is the idle state, which stopRecord restores.
        setProps(RecordingViewProps(0, false))
    }
    private var buttonText: TextView? = null
    private var filePath: String? = null
    private var onRecorded: ((String) -> Unit)? = null
    private var onStart: (() -> Unit)? = null

    fun setOnRecordButtonListener(onRecorded: (String) -> Unit, onStart: () -> Unit) {
        this.onRecorded = onRecorded
        this.onStart = onStart
    }

    /** The overlay the parent adds on top of its content; hidden until a press. */
    fun recordContent(): View = recordingView

    fun showLayout() {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(0, dpToPx(context, 8), 0, 0)

        buttonText = TextView(context).apply {
            // A 72 dp square, which the OVAL background draws as a circle.
            layoutParams = LayoutParams(dpToPx(context, 72), dpToPx(context, 72))
            gravity = Gravity.CENTER
            text = "按住录音"
            textSize = 13f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(context.getColor(R.color.red_FE4A33))
            }
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> startRecord()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopRecord()
                }
                // Returning true consumes the gesture, so the later ACTION_UP or ACTION_CANCEL
                // comes back to this listener.
                true
            }
        }
        addView(buttonText)
    }

    /** Shows 转换中… while the recording is being converted. */
    fun setChangeStatus(loading: Boolean) {
        buttonText?.text = if (loading) "转换中…" else "按住录音"
    }

    private fun startRecord() {
        onStart?.invoke()
        // Millisecond timestamps give each press its own file name.
        val path = "${FileUtils(context).dirs.documentDir}/audio/${System.currentTimeMillis()}.pcm"
        File(path).parentFile?.mkdirs()
        filePath = path
        recordingView.setProps(RecordingViewProps(0, true))
        // Progress may arrive off the UI thread, so the overlay is updated through post.
        recorder.startRecording(path) { duration, _ ->
            post {
                // The null check drops progress that arrives after stopRecord, which would
                // otherwise show the overlay again. duration / 1000 truncates, so 2999 ms shows as
                // 2 seconds.
                if (filePath != null) recordingView.setProps(RecordingViewProps((duration / 1000).toInt(), true))
            }
        }
    }

    private fun stopRecord() {
        // A release with no recording running, such as a second ACTION_CANCEL, returns here.
        // Clearing filePath before stopping makes queued progress posts ignore themselves.
        val path = filePath ?: return
        filePath = null
        // stopRecording waits for the recording thread to close the file, so the path handed on
        // points to a complete file.
        recorder.stopRecording()
        recordingView.setProps(RecordingViewProps(0, false))
        onRecorded?.invoke(path)
    }
}
