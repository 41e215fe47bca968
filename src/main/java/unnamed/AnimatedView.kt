package unnamed

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children

/**
 * Loading spinner with 5 vertical bars animation:
 * - Width: 3dp for type="small", 4dp for type="large"
 * - Height: Variable (8-20dp for type="small", 8-24dp for type="large")
 * - Spacing: 2dp between bars
 * - Fixed rounded rectangle shape (not pill)
 * - Default color: #ffffff
 */
class AnimatedView @JvmOverloads constructor(
    context: Context,
    type: String = "large",
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val itemContainer: LinearLayout
    private var color: String = "#ffffff"

    init {
        // Wrapper fills the parent
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Item container: horizontal, centered
        itemContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }
        addView(itemContainer)

        // 5 bars with different scales and staggered animation delays
        // Scale array depends on type: "small" uses smaller heights, "large" uses larger heights
        val isSmall = type == "small"
        // Each Triple is bar height in dp, start delay in ms and duration multiplier. Any type
        // other than "small" or "large" gives an empty list, so no bars are added.
        val scaleArray = when {
            isSmall -> listOf(
                Triple(8, 0L, 0.6f),    // [0.6, 0.8, 1, 0.8, 0.6]
                Triple(14, 200L, 0.8f),
                Triple(20, 400L, 1.0f),
                Triple(14, 600L, 0.8f),
                Triple(8, 800L, 0.6f)
            )
            type == "large" -> listOf(
                Triple(8, 0L, 0.6f),    // [0.6, 0.8, 1, 0.8, 0.6]
                Triple(18, 200L, 0.8f),
                Triple(24, 400L, 1.0f),
                Triple(18, 600L, 0.8f),
                Triple(8, 800L, 0.6f)
            )
            else -> emptyList()
        }

        // Width: small = 3dp, otherwise 4dp
        val itemWidth = if (isSmall) dpToPx(3) else dpToPx(4)

        // Create animated vertical bars with actual heights
        scaleArray.forEachIndexed { index, (height, delay, scaleMultiplier) ->
            val item = AnimatedViewItem(
                context = context,
                maxHeight = height,
                color = color,
                startDelay = delay,
                durationMultiplier = scaleMultiplier
            )

            val params = LinearLayout.LayoutParams(
                itemWidth,
                dpToPx(height)
            ).apply {
                // Only bars after the first get a 2dp start margin, so the four gaps add 8dp: a
                // small row is 5 × 3 + 8 = 23dp wide before pixel rounding.
                marginStart = if (index > 0) dpToPx(2) else 0
            }
            itemContainer.addView(item, params)
        }
    }

    /**
     * Each bar parses the string with Color.parseColor, which throws IllegalArgumentException on a
     * malformed value. Only backgrounds change, so running animations continue.
     */
    fun setColor(newColor: String) {
        color = newColor
        // Update all bar colors
        itemContainer.children.forEach { view ->
            (view as? AnimatedViewItem)?.setColor(newColor)
        }
    }

    private fun dpToPx(dp: Int): Int {
        // toInt truncates rather than rounds: 3dp at density 2.625 is 7.875, giving 7px.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
