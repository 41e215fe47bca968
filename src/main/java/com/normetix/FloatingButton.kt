/*
 * Shows a draggable overlay button in its own WindowManager window; it starts as a 60×60dp button
 * and, three seconds after construction or show(), shrinks into a 38×50dp tab against a screen
 * edge. The window's LayoutParams come from setWindowParams, often built by a companion factory,
 * and are the one object that every resize, drag and snap changes before calling updateViewLayout;
 * until it is set, params is null and those updates are skipped. Dragging moves the window through
 * onTouchEvent, and releasing it runs snapToEdge, which pins the window to the nearer side and
 * then calls changeImage to show the tab. A tap goes through performClick to the listener
 * installed by setOnExpandListener, which restores the full button. updateX and updateY carry the
 * last position between these paths, so the button comes back on the side where it was left.
 */
package com.normetix

import android.content.Context
import android.content.res.Resources
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.view.WindowManager
import kotlin.math.abs

class FloatingButton(context: Context) : FrameLayout(context) {
    private var imageView: ImageView? = null // 初始化 ImageView 实例变量
    /**
     * Bound to the main looper, so changeImageRunnable and the view and window updates it makes
     * run on the UI thread.
     */
    private var handler: Handler
    private var changeImageRunnable: Runnable
    private var windowManager: WindowManager? = null
    private var params: WindowManager.LayoutParams? = null

    private var isSmall = false
    private var initialX: Int = 0
    private var initialY: Int = 0
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f
    private var isDragging: Boolean = false
    /**
     * Platform distance in pixels that a touch must move before onTouchEvent treats the gesture as
     * a drag rather than a tap.
     */
    private val touchSlop: Int
    /**
     * Starts true even though the constructor never adds the view to a window; show() only adds
     * and hide() only removes when the flag is in the opposite state, so calling show() on a fresh
     * instance does nothing.
     */
    private var isVisible: Boolean = true
    /**
     * updateX/updateY hold the last position, a drag's once snapToEdge has snapped it;
     * changeImage() and the expand path read them to pick a side.
     */
    private var updateX: Int = 0
    private var updateY: Int = 0
    // 存储展开事件的回调
    private var onExpandListener: (() -> Unit)? = null

    init {
        // 初始化触摸滑动阈值
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // 初始化Handler和Runnable
        handler = Handler(Looper.getMainLooper())
        // Kept in a field so that hide() and remove() can cancel the same instance that was
        // posted.
        changeImageRunnable = Runnable {
            changeImage()
        }

        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // The image view is created before the timer is posted, so changeImage always finds
        // imageView set.
        addDefaultImage()
        // 启动计时器并确保 changeImageRunnable 被初始化
        handler.postDelayed(changeImageRunnable, 3000)

        // The default matches the right-side full-button x (screen width minus 72dp) and a 150dp
        // y, so an expand before any drag lands on the right at that height.
        updateX = Resources.getSystem().displayMetrics.widthPixels - dpToPx(context, 72)
        updateY = dpToPx(context, 150)
    }

     /**
      * Besides the timer, snapToEdge calls this after every drag, so each drag ends in the tab
      * form.
      */
     fun changeImage() {
        // 根据所在的一侧切换到 floatingButton2 或 floatingButton3
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels

        // The side comes from updateX, which snapToEdge sets to the snapped x.
        if((updateX) > screenWidth / 2) {
            // Example: on a 1080-px-wide screen, updateX 900 is over 540 and shows
            // floating_button2, while updateX 40 shows floating_button3.
            imageView?.setImageResource(R.drawable.floating_button2)
        } else {
            imageView?.setImageResource(R.drawable.floating_button3)
        }

         // 计算缩小后 ImageView 的尺寸
        val imageWidth = dpToPx(context, 38)
        val imageHeight = dpToPx(context, 50)
        // END gravity keeps the image against the end edge of the tab-sized window.
        updateImageViewLayout(imageWidth, imageHeight, Gravity.END)

        // 获取并更新窗口参数
        updateWindowParamsForFloatingButton2()
         // Set only after the window update; snapToEdge reads it on the next drag to choose how
         // far from the edge the window goes.
         isSmall = true
    }

    private fun addDefaultImage() {

        // This ImageView is the layout's only child, and every later size change goes through
        // updateImageViewLayout on this same instance.
        val imageView = ImageView(context).apply {
            setImageResource(R.drawable.floating_button)
        }

        this.imageView = imageView // 保存 ImageView 引用

        // 设置图片的缩放类型
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        // 保存原始参数
        val imageWidth = LayoutParams.MATCH_PARENT // 初始宽度设置为充满容器
        val imageHeight = LayoutParams.MATCH_PARENT

        // 设置 ImageView 的布局参数
        val params = FrameLayout.LayoutParams(
            imageWidth,
            imageHeight
        ).apply {
            gravity = Gravity.CENTER // 将图标居中显示
        }

        this.addView(imageView, params)
    }

    fun hide() {
        // After the first call, repeated hide() calls do nothing until show() runs again.
        if (isVisible) {
            windowManager?.removeView(this)
            isVisible = false
            // Cancelling the timer means no shrink can run while the button is hidden.
            handler.removeCallbacks(changeImageRunnable)
            isSmall = false
        }
    }

    fun show(isGame:Boolean = false) {
        if (!isVisible) {
             // Re-adds the window with the current params object, which may still hold tab
             // geometry until updateWindowParamsForFloatingButton below resizes it to 60dp.
             windowManager?.addView(this, params)
            isVisible = true

            imageView?.apply {
                setImageResource(R.drawable.floating_button)
            }
            updateImageViewLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)

            // 获取并更新窗口参数
            updateWindowParamsForFloatingButton(isGame)

            // 重新启动更换图片的计时器
            handler.postDelayed(changeImageRunnable, 3000)
        }
    }

    /**
     * Only cancels the pending shrink; the view stays attached and isVisible is unchanged.
     */
    fun remove(){
        handler.removeCallbacks(changeImageRunnable)
    }
    // 提供一个方法用于设置展开事件的监听器
    fun setOnExpandListener(listener: () -> Unit) {
        // Each call replaces both the stored lambda and the view's click listener; for taps,
        // performClick in onTouchEvent's ACTION_UP is what triggers it.
        onExpandListener = listener

        // 设置点击监听器
        this.setOnClickListener {
            // 恢复为完整的 floatingButton
            imageView?.setImageResource(R.drawable.floating_button)
            updateImageViewLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)
            // No timer is posted here, so after an expand the button stays full-size until a drag
            // ends (snapToEdge calls changeImage) or hide() and show() run.
            isSmall = false

            // 获取并更新窗口参数
            updateWindowParamsForFloatingButton(false)
            // The listener runs only after the window has been resized back to full size.
            onExpandListener?.invoke()
        }
    }

     /**
      * Gives the child a fresh FrameLayout.LayoutParams instead of editing the old one;
      * requestLayout applies it on the next layout pass.
      */
     private fun updateImageViewLayout(width: Int, height: Int, gravity: Int) {
        // 更新 ImageView 的布局参数
        imageView?.let {imageView ->
            val params = FrameLayout.LayoutParams(
                width,
                height
            ).apply {
                this.gravity = gravity
            }

            imageView.layoutParams = params
        }
        imageView?.requestLayout()
    }

    /**
     * Tab geometry: the window becomes 38×50dp and sits flush against the screen edge. The side
     * comes from params.x at call time, not from updateX; after snapToEdge both hold the same
     * value. Example: on a 1080-px screen, x 40 becomes 0 and x 900 becomes 1080 minus
     * dpToPx(context, 38).
     */
    private fun updateWindowParamsForFloatingButton2() {
        this.params?.apply {
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            // 窗口的宽度和高度可能需要根据具体需求进行调整
            this.width = dpToPx(context, 38)
            this.height = dpToPx(context, 50)
            // 根据当前窗口的 x 来决定 floatingButton2 的位置
            if (x < screenWidth / 2) {
                x = 0 // 显示在左边
            } else {
                x = screenWidth - dpToPx(context, 38) // 显示在右边
            }
            this.y = updateY
            windowManager?.updateViewLayout(this@FloatingButton, this)
        }

    }

    /**
     * Full geometry: the window becomes 60×60dp at 12dp from the left edge, or at screen width
     * minus 72dp on the right. Zero in updateY counts as unset and is replaced by dpToPx(context,
     * 0) for games or 150dp otherwise, and that value is written back into updateY.
     */
    private fun updateWindowParamsForFloatingButton(isGame:Boolean) {
        this.params?.apply {
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            // 窗口的宽度和高度可能需要根据具体需求进行调整
            this.width = dpToPx(context, 60)
            this.height = dpToPx(context, 60)
            // 根据 updateX 的实际值来决定 floatingButton 的位置
            if (updateX > screenWidth / 2) {
                x = screenWidth - dpToPx(context, 72)// 显示在右边
            } else {
                 x = dpToPx(context, 12)
            }
            // Only an exactly zero updateY takes this branch; a y set by a drag or snap is kept.
            if(updateY == 0){
                if(isGame){
                    updateY = dpToPx(context, 0)
                }else {
                    updateY = dpToPx(context, 150)
                }
            }
             this.y = updateY
            windowManager?.updateViewLayout(this@FloatingButton, this)
         }
     }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Records the window origin and the raw screen touch point; returning true claims the
            // gesture, so MOVE and UP events come back here.
            MotionEvent.ACTION_DOWN -> {
                initialX = params?.x ?: 0
                initialY = params?.y ?: 0
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw coordinates are relative to the screen, so the delta is not skewed by the
                // window moving under the finger.
                val dx = event.rawX - initialTouchX
                val dy = event.rawY - initialTouchY

                // Once either axis passes touchSlop, isDragging stays true for the rest of the
                // gesture; only the next ACTION_DOWN resets it.
                if (!isDragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    isDragging = true
                }

                if (isDragging) {
                    params?.let { params ->
                        params.x = (initialX + dx).toInt()
                        params.y = (initialY + dy).toInt()
                        updateX = params.x
                        // Both branches store the same x and y, so updateX and updateY follow the
                        // finger whether or not the tab is showing.
                        if(isSmall){
                            updateY = params.y
                        }else {
                            updateY = params.y
                            updateX = params.x
                        }
                        windowManager?.updateViewLayout(this, params)
                    }
                    // Moves still under the slop are not consumed here and fall through to
                    // super.onTouchEvent.
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                // 处理点击和滑动的逻辑
                if (!isDragging) {
                    // performClick runs the OnClickListener set by setOnExpandListener, if one was
                    // set.
                    performClick()
                } else {
                    snapToEdge()
                }
                return true
            }

        }
        // Other actions, such as ACTION_CANCEL, go to FrameLayout, and a cancelled drag is not
        // snapped.
        return super.onTouchEvent(event)
    }

    /**
     * Picks the side by the window's centre, params.x + width/2, against half the screen width,
     * using the view's current width. On the right, x is screenWidth - width when small, or 12dp
     * further in otherwise; on the left it is 12dp either way. Example: screen 1080, width 180, x
     * 500 gives a centre of 590, which is over 540, so the window goes right.
     */
    private fun snapToEdge() {
        val params = this.params ?: return
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels

        params.x = if (params.x + width / 2 > screenWidth / 2) {
            if(isSmall){
                screenWidth - width
            }else {
                (screenWidth - width) - dpToPx(context, 12)
            }
        } else {
            if(isSmall){
                dpToPx(context, 12)
            }else {
                dpToPx(context, 12)
            }
        }

        // Keeps y at least 12dp from the top and from the bottom, using the view's current height.
        params.y = params.y.coerceIn(dpToPx(context, 12), Resources.getSystem().displayMetrics.heightPixels - height - dpToPx(context, 12))
        // changeImage() then picks the side from updateX, places y from updateY and resizes to the tab.
        updateX = params.x
        updateY = params.y
        // changeImage then moves x flush to 0 or to the tab's right position and resizes the
        // window, so the x computed above mainly decides the side.
        changeImage()
         // Pushes params again after changeImage's own update; both calls send the same object.
         windowManager?.updateViewLayout(this@FloatingButton, params)

    }

    /**
     * Stores the caller's object by reference, so every later position change is made on that same
     * instance.
     */
    fun setWindowParams(newParams: WindowManager.LayoutParams) {
        this.params = newParams
    }

    fun isSmall(): Boolean {
        return isSmall
    }

    companion object {
        /**
         * Portrait params: 60×60dp, TOP|START gravity so x and y are offsets from the top-left
         * corner, FLAG_NOT_FOCUSABLE so the window takes no key focus, and a translucent format.
         * isSmall changes only the starting x (38dp or 72dp in from the right), not the size.
         */
        fun createVerticalWindowParams(context: Context, isSmall: Boolean): WindowManager.LayoutParams {
            return WindowManager.LayoutParams().apply {
                width = dpToPx(context, 60)
                height = dpToPx(context, 60)
                // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; older versions use
                // TYPE_PHONE.
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }

                // 设置窗口标志
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 窗口不获取焦点
                format = PixelFormat.TRANSLUCENT

                // 根据 floatingButton 的状态设置初始位置
                gravity = Gravity.TOP or Gravity.START
                val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                x = if (isSmall) {
                    screenWidth - dpToPx(context, 38)
                } else {
                    screenWidth - dpToPx(context, 72)
                }
                y = dpToPx(context, 150)
            }
        }

        /**
         * Landscape variant with the same window settings, except that the full-button x sits 99dp
         * in from the right edge and y starts at the top.
         */
        fun createHorizontalWindowParams(context: Context, isSmall: Boolean): WindowManager.LayoutParams {
            return WindowManager.LayoutParams().apply {
                width = dpToPx(context, 60)
                height = dpToPx(context, 60)
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }

                // 设置窗口标志
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 窗口不获取焦点
                format = PixelFormat.TRANSLUCENT

                // 根据 floatingButton 的状态设置初始位置
                gravity = Gravity.TOP or Gravity.START
                val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                x = if (isSmall) {
                    screenWidth - dpToPx(context, 38)
                } else {
                    screenWidth - dpToPx(context, 99)
                }
                y = dpToPx(context, 0)
            }
        }


    }
}
