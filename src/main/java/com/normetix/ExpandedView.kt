/*
 * Builds the expanded floating panel of an overlay: a rounded background image, a content frame
 * with a four-tab top bar above four BaseLayout panels, a detail header and a collapse button,
 * plus window parameters for showing it in portrait or landscape. Tab clicks go through
 * updateSelectedTab, which restyles the tabs and shows only the panel whose index matches, relying
 * on the child order that init builds. An item click in any panel swaps the top bar for the detail
 * header; the header's back button swaps them back. Outside touches and the collapse button both
 * call the one listener set through setOnOutsideClickListener.
 */
package com.normetix

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.normetix.Views.BaseLayout
import com.normetix.Views.Material
import com.normetix.Views.TextToVoice
import com.normetix.Views.VoiceChanger
import com.normetix.Views.VoicePackage

/**
 * screenOrientation is read only once, by addBgView during init, so it picks the background image
 * for the life of the view.
 */
class ExpandedView @JvmOverloads constructor(
    context: Context,
    private var screenOrientation: Int,
) : FrameLayout(context) {


    /**
     * The position of each title must match the panel at the same index in layouts, because one
     * index drives both the tab styling and the panel visibility.
     */
    private val tabTitles = arrayOf("实时变声", "搞笑语音包", "文字转语音", "我的")
    /**
     * Starts at 0, so the first tab is drawn selected and voiceChanger is the only panel visible
     * at first.
     */
    private var selectedTab = 0
    private var topBar: LinearLayout? = null
    var contentView: FrameLayout? = null
    /**
     * Shared by the outside-touch handler and the collapse button, so both close the panel the
     * same way; while it is null, both do nothing.
     */
    private var onOutsideClickListener: (() -> Unit)? = null

    val textToVoice = TextToVoice(context)
    val voicePackage = VoicePackage(context)
    val voiceChanger = VoiceChanger(context)
    private val material = Material(context)

    /**
     * This order fixes each panel's child index in contentView (index + 1 once the top bar is
     * inserted), which updateSelectedTab depends on.
     */
    private var layouts = arrayOf<BaseLayout>(
        voiceChanger, voicePackage, textToVoice, material
    )

    private var detailHeader: View? = null
    private var detailTitle: TextView? = null

    fun setOnOutsideClickListener(listener: () -> Unit) {
        onOutsideClickListener = listener
    }

    /**
     * Only the text-to-voice, voice-changer and material panels are refreshed here, each by
     * fetching VIP info before rebuilding its unlock or empty view.
     */
    fun reloadUnlockView() {
        textToVoice.getVipInfo()
        textToVoice.reloadUnlockView()

        voiceChanger.getVipInfo()
        voiceChanger.reloadUnlockView()

        material.getVipInfo()
        material.reloadEmptyView()
    }

    /**
     * The order of these calls sets the z-order and child indices: the background goes first so it
     * is drawn underneath, the tab bar is inserted ahead of the panels, the detail header is added
     * after them, and the collapse button is added last so it is drawn on top.
     */
    init {
        // 设置背景
        val background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT) // 背景色
            cornerRadius = dpToPxFloat(context, 16)  // 圆角半径
        }

        setBackground(background)

        addBgView()
        addContentView()
        addTabLayout()
        addDetailHeaderView()
        addCollapseButton()


        // ACTION_OUTSIDE reaches this view only when its window has FLAG_WATCH_OUTSIDE_TOUCH, as
        // both companion builders set; returning true consumes it, while every other event falls
        // through to normal handling.
        setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                onOutsideClickListener?.invoke()
                true
            } else {
                false
            }
        }
    }


    fun addBgView() {
        // The landscape window is narrow and nearly full height, so it uses a different image from
        // the portrait window.
        val img = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            R.drawable.floating_bg_small
        } else {
            R.drawable.floating_bg
        };

        val bgView = ImageView(context).apply {
            setImageResource(img)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Clipping to the outline of the rounded transparent background set below rounds the
            // image's corners to 16dp, matching the root background.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT) // 背景色
                cornerRadius =
                    dpToPxFloat(context, 16)  // 圆角半径
            }
        }

        val bgParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )
        bgParams.gravity = Gravity.CENTER
        addView(bgView, bgParams)
    }

    private fun addContentView() {
        // The frame gets 14dp margins on the left, right and bottom but none on top, so the tab
        // bar can sit flush with the top of the card.
        contentView = FrameLayout(context).also {
            val mainContentParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )

            mainContentParams.setMargins(
                dpToPx(context, 14), 0, dpToPx(context, 14), dpToPx(context, 14)
            )

            addView(it, mainContentParams)
        }

        for ((index, value) in layouts.withIndex()) {
            value.visibility = if (index == selectedTab) VISIBLE else GONE

            val params = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
            // A 50dp top margin matches the 50dp tab bar height, so the panels start right below
            // the bar, which overlays them in the same frame.
            params.topMargin = dpToPx(value.context, 50)
            value.layoutParams = params

            contentView?.addView(value)

            // Any panel's item click hides the tab bar and shows the detail header with the given
            // title; addDetailHeaderView's back button undoes this.
            value.setOnItemClickListener { title ->
                topBar?.visibility = GONE
                detailTitle?.text = title
                detailHeader?.visibility = VISIBLE
            }
        }

    }

    private fun addTabLayout() {
        topBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            weightSum = tabTitles.size.toFloat() // 一共4个栏目

            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 50)
            )
            setPadding(
                dpToPx(context, 10),
                dpToPx(context, 14),
                dpToPx(context, 10),
                dpToPx(context, 4),
            )
        }

        tabTitles.forEachIndexed { index, title ->
            val ll = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dpToPx(context, 36)
                ).apply {
                    // Only tabs after the first get a 12dp start margin, so the gaps fall between
                    // tabs and not before the first one.
                    if (index > 0) {
                        marginStart = dpToPx(context, 12)
                    }
                }
            }

            val tabView = TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                textSize = 13f
                setLineSpacing(5f, 1.0f)
                setTextColor(if (index == selectedTab) Color.BLACK else Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )

                setOnClickListener {
                    updateSelectedTab(index)
                }
            }

            val lineView = ImageView(context).apply {
                setImageResource(R.drawable.line)
                // INVISIBLE rather than GONE keeps the underline's 3dp height reserved, so the tab
                // labels do not shift when the selection changes.
                visibility = if (index == selectedTab) VISIBLE else INVISIBLE
                layoutParams = LinearLayout.LayoutParams(
                    dpToPx(context, 20),
                    dpToPx(context, 3)
                ).apply {
                    topMargin = dpToPx(context, 2)
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            }

            ll.addView(tabView)
            ll.addView(lineView)

            topBar?.addView(ll)
        }

        // Inserting at index 0 shifts the four panels to indices 1..4, which is why
        // updateSelectedTab skips child 0.
        contentView?.addView(topBar, 0)
    }

    fun refreshAll() {
        for (item in layouts) {
            item.refreshData()
        }
    }

    private fun addCollapseButton() {
        val collapseBtn = ImageView(context).apply {
            setImageResource(R.drawable.shouqi)
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            setOnClickListener {
                onOutsideClickListener?.invoke()
            }
        }

        val btnParams = LayoutParams(
            dpToPx(context, 24), dpToPx(context, 24)  // 按钮大小
        ).apply {
            gravity = Gravity.TOP or Gravity.RIGHT
            setMargins(0, dpToPx(context, 12), dpToPx(context, 12), 0)
        }

        addView(collapseBtn, btnParams)
    }

    /**
     * The header is inflated with this view as parent only to build its layout params, then added
     * to contentView after the panels, so it takes index 5 and is drawn above them.
     */
    private fun addDetailHeaderView() {
        detailHeader = LayoutInflater.from(context).inflate(
            R.layout.detail_header, this@ExpandedView, false
        )

        detailTitle = detailHeader?.findViewById<TextView>(R.id.title);
        detailHeader?.let {
            it.findViewById<LinearLayout>(R.id.back)?.setOnClickListener {
                detailHeader?.visibility = GONE
                topBar?.visibility = VISIBLE

                // Every panel is told to hide its detail, not just the visible one, because the
                // header does not record which panel opened it.
                for (item in layouts) {
                    item.hideDetail()
                }
            }
        }

        contentView?.addView(detailHeader);
    }

    fun updateSelectedTab(position: Int) {
        selectedTab = position;

        topBar?.let {
            // Each child of the bar is a vertical LinearLayout with the label at index 0 and the
            // underline at index 1, as built in addTabLayout.
            for (index in 0..<it.childCount) {
                val child = it.getChildAt(index)

                if (child is LinearLayout) {
                    val tab = child.getChildAt(0) as? TextView
                    tab?.setTextColor(if (index == position) Color.BLACK else Color.WHITE)
                    val line = child.getChildAt(1)
                    line?.visibility = if (index == position) VISIBLE else INVISIBLE
                }
            }
        }

        contentView?.let {
            // 从1开始，跳过TopBar
            for (i in 1..4) {
                val child = it.getChildAt(i)
                child?.visibility = if (i - 1 == position) VISIBLE else GONE
            }
        }
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    companion object {
        /**
         * Portrait window of 320 by 370dp, placed 220dp from the top; x is the screen width minus
         * 332dp, so the 320dp-wide window ends about 12dp from the right edge.
         */
        fun createVerticalWindowParams(context: Context): WindowManager.LayoutParams {
            return WindowManager.LayoutParams().apply {
                width = dpToPx(context, 320)
                height = dpToPx(context, 370)
                type =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
                // NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it,
                // while WATCH_OUTSIDE_TOUCH still reports them to the init touch listener as
                // ACTION_OUTSIDE.
                flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.TOP or Gravity.START
                // 靠屏幕右侧
                x = Resources.getSystem().displayMetrics.widthPixels - dpToPx(context, 332)
                y = dpToPx(context, 220)  // 顶部距离
                windowAnimations = android.R.style.Animation_Dialog
            }
        }

        /**
         * Landscape window, 320dp wide and 40dp shorter than the system display height, pinned to
         * the top at a fixed 330dp from the left edge.
         */
        fun createHorizontalWindowParams(context: Context): WindowManager.LayoutParams {
            return WindowManager.LayoutParams().apply {
                width = dpToPx(context, 320)
                height =
                    Resources.getSystem().displayMetrics.heightPixels - dpToPx(context, 40)
                type =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
                flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.TOP or Gravity.START
                x = dpToPx(context, 330)
                y = dpToPx(context, 0)  // 顶部距离
                windowAnimations = android.R.style.Animation_Dialog
            }
        }
    }


}
