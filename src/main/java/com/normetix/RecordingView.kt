/*
 * Draws a recording indicator: a 100dp rounded, translucent box that stacks an animated view above
 * an mm:ss timer. The box sits inside a frame whose background, visibility and timer text are set
 * by setProps. The box keeps its dark fill from init, while setProps repaints only the outer frame
 * behind it.
 */
package com.normetix

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import unnamed.AnimatedView

class RecordingView(context: Context) : FrameLayout(context) {
  private val containerView: LinearLayout
  private val animatedView: AnimatedView
  private val timerTextView: TextView

  /**
   * The frame stays transparent until setProps first assigns a background.
   */
  init {
    setBackgroundColor(Color.TRANSPARENT)

    containerView = LinearLayout(context).apply {
      layoutParams = LayoutParams(
        dpToPx(context, 100),
        dpToPx(context, 100)
      )
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dpToPx(context, 8).toFloat()
        setColor(Color.parseColor("#80000000"))
      }
    }

    animatedView = AnimatedView(context).apply {
      layoutParams = LinearLayout.LayoutParams(
        dpToPx(context, 50),
        dpToPx(context, 50)
      ).apply {
        // Centers the animated view horizontally within the vertical container.
        gravity = Gravity.CENTER
        topMargin = dpToPx(context, 8)
      }
      setColor("#FFFFFF")
    }

    timerTextView = TextView(context).apply {
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = dpToPx(context, 4)
        bottomMargin = dpToPx(context, 8)
      }
      textSize = 16f
      setTextColor(Color.WHITE)
    }

    containerView.addView(animatedView)
    containerView.addView(timerTextView)
    addView(containerView)
  }

  fun setProps(props: RecordingViewProps) {
    // GONE rather than INVISIBLE also frees the view's layout space.
    visibility = if (props.visible) View.VISIBLE else View.GONE

    background = GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dpToPx(context, 8).toFloat()
      // Any type other than "black", including the default "white", selects the light fill.
      setColor(
        if (props.type == "black")
          Color.parseColor("#80000000")  // 50% 透明黑
        else
          Color.parseColor("#4DFFFFFF")  // 70% 透明白
      )
    }

    timerTextView.text = formatDuration(props.duration)
  }

  /**
   * Minutes are not capped at 59: 125 gives "02:05" and 6000 gives "100:00".
   */
  private fun formatDuration(seconds: Int): String {
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return "${minutes.toString().padStart(2, '0')}:${remainingSeconds.toString().padStart(2, '0')}"
  }
}
