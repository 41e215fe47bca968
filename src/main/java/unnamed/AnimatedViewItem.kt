package unnamed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import com.normetix.R

/**
 * Individual animated bar in the loading spinner:
 * - Rounded rectangle shape (2dp corner radius)
 * - Width set by parent
 * - Animates scaleY from 0.3 to 1.0
 */
class AnimatedViewItem @JvmOverloads constructor(
    context: Context,
    private val maxHeight: Int,
    private var color: String = "#ffffff",
    private val startDelay: Long = 0L,
    private val durationMultiplier: Float = 1.0f,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null

    init {
        // Fixed rounded rectangle shape (not pill)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(2f)  // 2dp corner radius
            setColor(context.getColor(R.color.white))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach builds a new animator, and detach cancels it, so no updates run while the
        // view is off-window.
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    fun setColor(newColor: String) {
        color = newColor
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(2f)  // 2dp corner radius
            setColor(Color.parseColor(newColor))
        }
    }

    private fun dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    /**
     * Duration is 800ms times durationMultiplier, so 0.6 gives 480ms, 0.8 gives 640ms and 1.0
     * gives 800ms. With REVERSE, one grow-and-shrink cycle takes twice that.
     */
    private fun startAnimation() {
        // Animate scaleY from 0.3 to 1.0 with stagger and per-bar duration
        animator = ValueAnimator.ofFloat(0.3f, 1.0f).apply {
            // Base duration 800ms, scaled by durationMultiplier
            duration = (800L * durationMultiplier).toLong()
            // The delay applies only before the first run and not between repeats, so bars keep
            // their stagger offset.
            startDelay = this@AnimatedViewItem.startDelay
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            // scaleY scales about the pivot, which defaults to the view center. At 0.3, a 20dp bar
            // shows as 6dp.
            addUpdateListener { animation ->
                scaleY = animation.animatedValue as Float
            }
        }
        animator?.start()
    }
}
