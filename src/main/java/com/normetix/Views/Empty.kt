/*
 * Builds a centered vertical placeholder with an empty-state image above a one-line gray label,
 * and show and hide switch its visibility.
 */
package com.normetix.Views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.normetix.R
import com.normetix.dpToPx

class Empty @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {

        // An empty click handler makes this view clickable, so taps are consumed here and do not
        // reach views beneath it.
        setOnClickListener {
            // 拦截点击事件
        }
        orientation = VERTICAL
        gravity = android.view.Gravity.CENTER

        // 创建图片视图
        val emptyImage = createEmptyImage()
        addView(emptyImage)


        // 创建文本视图
        val emptyText = createEmptyText()
        addView(emptyText)
    }

    fun createEmptyImage(): ImageView {
        return ImageView(context).apply {
            // A fixed 100 dp square, turned into pixels by dpToPx for the current screen.
            layoutParams = LinearLayout.LayoutParams(
                context.dpToPx(100),
                context.dpToPx(100)
            )
            scaleType = ImageView.ScaleType.FIT_CENTER

            adjustViewBounds = true

            setImageResource(R.drawable.empty)
        }
    }

    fun createEmptyText(): TextView {
        return TextView(context).apply {
            text = "暂无数据"
            gravity = android.view.Gravity.CENTER
            setTextColor(context.getColor(R.color.gray_333))
            textSize = 14f
            maxLines = 1
            // Text longer than one line is cut and ends with an ellipsis.
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * 显示空状态
     */
    fun show() {
        visibility = VISIBLE
    }

    /**
     * 隐藏空状态
     */
    fun hide() {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        visibility = GONE
    }
}
