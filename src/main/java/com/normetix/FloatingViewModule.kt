/*
 * A React Native module that puts a floating button and an expandable panel on screen as separate
 * WindowManager windows and keeps them laid out for the current orientation. JS calls
 * showFloatingButton, which adds the button once; tapping the button flips isExpanded and either
 * creates and adds the panel or shows the existing one. The panel's outside-click listener,
 * hideExpandedView and hideFloatingView lead back to the button. An orientation broadcast updates
 * screenOrientation and re-applies both views' window params. View work is posted to the UI
 * thread, while the view-mode flags are set on the calling thread before the post.
 */
package com.normetix

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import unnamed.AudioMonitorManager

/**
 * Holds at most one button and one panel; both stay null until showFloatingButton runs, and the
 * hide methods null them again so the next call builds new ones.
 */
class FloatingViewModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Taken from the application context in init; every addView, updateViewLayout and removeView
     * in this module goes through it.
     */
    private var windowManager: WindowManager? = null
    private var floatingView: FloatingButton? = null
    private var expandedView: ExpandedView? = null
    /**
     * Read by the button's expand listener, which flips it, so any other path that closes the
     * panel must reset it or the next tap would close instead of open.
     */
    private var isExpanded: Boolean = false
    /**
     * Changed only by the broadcast receiver; the params getters treat landscape as horizontal and
     * every other value as vertical.
     */
    private var screenOrientation = Configuration.ORIENTATION_PORTRAIT
    /**
     * These flags, with showGameView below, are the last ones passed from JS; they are read again
     * when a panel is first created, when the button is reshown and when panel params are chosen.
     */
    private var showSimulationView = false
    private var showGameView = false
    /**
     * Created in init; startMonitoring runs on every showFloatingButton call, and stopMonitoring
     * runs in hideFloatingView and invalidate.
     */
    private var audioManagerHelper: AudioMonitorManager? = null
    /**
     * Kept so invalidate unregisters the same receiver instance that was registered.
     */
    private var configurationReceiver: BroadcastReceiver? = null
    /**
     * Registration happens at construction, so a broadcast can arrive before any view exists; it
     * then only updates screenOrientation, since both views are null.
     */
    init {
        Log.d("FloatingViewManager", "Module initialized")
        windowManager = reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Initialize audio helper
        audioManagerHelper = AudioMonitorManager(reactContext)

        // Register for configuration changes
        registerBroadcastReceiver()
    }

    /**
     * JS looks the module up by this name.
     */
    override fun getName(): String {
        return "FloatingViewManager"
    }

    // The receivers are registered on the application, which outlives this module (a reload makes
    // a new one), so they go when it does.
    override fun invalidate() {
        configurationReceiver?.let { reactContext.unregisterReceiver(it) }
        audioManagerHelper?.stopMonitoring()
        super.invalidate()
    }

    /**
     * Public and not guarded: a second call registers another receiver and overwrites the field,
     * so invalidate would unregister only the latest one.
     */
    fun registerBroadcastReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or any other action fails this check and is ignored.
                if (intent?.action == "onConfigurationChanged") {
                    // A missing extra gives null and the broadcast is dropped; orientations other
                    // than landscape and portrait fall through the when unchanged.
                    val newConfig = intent.getParcelableExtra<Configuration>("newConfig")
                    if (newConfig != null) {
                        when (newConfig.orientation) {
                            Configuration.ORIENTATION_LANDSCAPE -> {
                                screenOrientation = Configuration.ORIENTATION_LANDSCAPE
                                updateViewsPosition()
                            }

                            Configuration.ORIENTATION_PORTRAIT -> {
                                screenOrientation = Configuration.ORIENTATION_PORTRAIT
                                updateViewsPosition()
                            }
                        }
                    }
                }
            }
        }
        configurationReceiver = receiver

        // From API 31 the overload with an export flag is used and the receiver is marked
        // exported; older versions use the two-argument overload below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            reactContext.registerReceiver(
                receiver,
                IntentFilter("onConfigurationChanged"),
                Context.RECEIVER_EXPORTED
            )
        } else {
            reactContext.registerReceiver(
                receiver,
                IntentFilter("onConfigurationChanged")
            )
        }
    }


    /**
     * Re-applies window params for the current screenOrientation to both views, posted to the UI
     * thread because the receiver may run elsewhere.
     */
    private fun updateViewsPosition() {
        UiThreadUtil.runOnUiThread {
            try {
                val metrics = DisplayMetrics()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // An application context has no display of its own (getDisplay throws).
                    reactContext.getSystemService(DisplayManager::class.java)
                        .getDisplay(Display.DEFAULT_DISPLAY)?.getRealMetrics(metrics)
                } else {
                    windowManager?.defaultDisplay?.getRealMetrics(metrics)
                }

                // updateViewLayout throws for a view not attached to the window manager, as the
                // button is while the panel is open, so only an attached button is moved.
                floatingView?.takeIf { it.isAttachedToWindow }?.let {
                    // getFloatingViewParams reads the button's isSmall at call time, so a small
                    // button stays small after rotation.
                    val params = getFloatingViewParams()
                    windowManager?.updateViewLayout(it, params)
                }

                // This uses getExpandedViewParams with its default false, so here the orientation
                // alone decides the panel layout, unlike the show paths, which pass !showGameView.
                expandedView?.let {
                    val params = getExpandedViewParams()
                    windowManager?.updateViewLayout(it, params)
                }
            } catch (e: Exception) {
                // One try covers both updates, so if the button update throws, the panel is not
                // updated either.
                Log.e("FloatingViewManager", "Error updating views position", e)
            }
        }
    }

    /**
     * isVertical true forces vertical params; false defers to screenOrientation. Example:
     * showGameView false gives !false = true, so vertical even in landscape; showGameView true
     * gives false, so horizontal only in landscape.
     */
    fun getExpandedViewParams(isVertical: Boolean = false): WindowManager.LayoutParams {
        return if (isVertical) {
            ExpandedView.createVerticalWindowParams(reactContext)
        } else {
            when (screenOrientation) {
                Configuration.ORIENTATION_LANDSCAPE ->
                    ExpandedView.createHorizontalWindowParams(reactContext)

                else -> ExpandedView.createVerticalWindowParams(reactContext)
            }
        }
    }

    fun getFloatingViewParams(): WindowManager.LayoutParams {
        // With no button yet, the normal size is assumed.
        val isSmall = floatingView?.isSmall() ?: false
        return when (screenOrientation) {
            Configuration.ORIENTATION_LANDSCAPE ->
                FloatingButton.createHorizontalWindowParams(reactContext, isSmall)

            else -> FloatingButton.createVerticalWindowParams(reactContext, isSmall)
        }
    }

    @ReactMethod
    fun checkOverlayPermission(promise: Promise) {
        // Resolves with whether the app may currently draw over other apps.
        promise.resolve(Settings.canDrawOverlays(reactContext))
    }

    @ReactMethod
    fun requestOverlayPermission(promise: Promise) {
        // Resolves true once the settings screen starts, not once the user grants it, so JS has to
        // call checkOverlayPermission again afterwards.
        try {
            val intent =
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${reactContext.packageName}"))
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * The button is created and added only on the first call; later calls reuse it. Empty detailId
     * or itemId skips selection; non-empty ids must parse as Long, or the exception is caught and
     * printed, and monitoring does not start on that call.
     */
    @ReactMethod
    fun showFloatingButton(showExpanded:Boolean=false,isGame:Boolean=false,detailId: String,itemId: String) {

        showSimulationView = showExpanded
        showGameView = isGame
        UiThreadUtil.runOnUiThread {
            try {

                if (floatingView == null) {
                    floatingView = FloatingButton(reactContext).apply {

                        // The first tap sets isExpanded to true and opens the panel; a tap while
                        // it is already true takes the else branch and hides the panel.
                        setOnExpandListener {
                            isExpanded = !isExpanded
                            if (isExpanded) {
                                requestRecordAudioPermission()
                                // 展开前刷新会员状态和音色列表
                                if (expandedView != null) {
                                    expandedView?.show()
                                    // 刷新所有视图的数据
                                    Log.d("FloatingViewModule", "[悬浮窗] 点击悬浮球展开 - 刷新会员状态和音色列表")
                                    expandedView?.reloadUnlockView()
                                    expandedView?.refreshAll()
                                } else {
                                    // The outside-click listener resets isExpanded and shows the
                                    // button again using the showGameView value current at click
                                    // time.
                                    expandedView = ExpandedView(reactContext, screenOrientation).apply {
                                        setOnOutsideClickListener {
                                            isExpanded = false
                                            expandedView?.hide()
                                            floatingView?.show(showGameView)
                                        }
                                    }
                                    expandedView?.textToVoice?.updateInputContainer(showSimulationView,showGameView)
                                    expandedView?.voiceChanger?.updateInputContainer(showSimulationView,showGameView)
                                    expandedView?.voicePackage?.updateInputContainer(showSimulationView,showGameView)
                                    // A panel first created by a tap gets !showGameView, so
                                    // outside game mode it is forced vertical.
                                    val params = getExpandedViewParams(!showGameView)
                                    windowManager?.addView(expandedView, params)
                                }

                                floatingView?.hide()

                            } else {

                                expandedView?.hide()
                            }
                        }
                    }
                    val params = getFloatingViewParams()
                    // The button is handed the same params object that addView gets.
                    floatingView?.setWindowParams(params)
                    windowManager?.addView(floatingView, params)
                }
                // Opens the panel directly as the tap path does, but a panel created here uses
                // false, so orientation, not showGameView, picks its layout.
                if (showExpanded) {
                    floatingView?.hide()
                    isExpanded = true
                    requestRecordAudioPermission()
                    // 展开前刷新会员状态和音色列表
                    if (expandedView != null) {
                        expandedView?.show()
                        // 刷新所有视图的数据
                        Log.d("FloatingViewModule", "[悬浮窗] 直接展开 - 刷新会员状态和音色列表")
                        expandedView?.reloadUnlockView()
                        expandedView?.refreshAll()
                    } else {
                        expandedView = ExpandedView(reactContext, screenOrientation).apply {
                            setOnOutsideClickListener {
                                isExpanded = false
                                expandedView?.hide()
                                floatingView?.show(showGameView)
                            }
                        }
                        expandedView?.textToVoice?.updateInputContainer(showSimulationView,showGameView)
                        expandedView?.voiceChanger?.updateInputContainer(showSimulationView,showGameView)
                        expandedView?.voicePackage?.updateInputContainer(showSimulationView,showGameView)
                        val params = getExpandedViewParams(false)
                        windowManager?.addView(expandedView, params)
                    }
                }
                // With no panel, for example showExpanded false and no earlier tap, both calls are
                // skipped through the null-safe calls.
                if (detailId.length >0 && itemId.length>0){
                    expandedView?.updateSelectedTab(1)
                    expandedView?.voicePackage?.chooseDetail(detailId.toLong(),itemId.toLong())
                }
                // Runs on every call, even when the button was already showing.
                audioManagerHelper?.startMonitoring()


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing when RECORD_AUDIO is granted or no activity is current; otherwise it requests
     * the permission with request code 200 and shows an explaining snackbar. It is called on every
     * expansion, so the snackbar comes back each time until the permission is granted.
     */
    fun requestRecordAudioPermission() {
        // 检查权限
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 获取当前Activity
            val activity = reactContext.currentActivity
            if (activity != null) {
                // 请求权限
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 200)
                
                // 显示自定义非模态弹窗
                activity.runOnUiThread {
                    // 获取根视图
                    val rootView: View = activity.window.decorView.findViewById(android.R.id.content)
                    
                    // 创建并显示弹窗
                    val snackbar = Snackbar.make(
                        rootView,
                        "为了让您正常使用APP的语音变声和录音功能，我们需要访问您的麦克风权限",
                        Snackbar.LENGTH_INDEFINITE
                    )
                    
                    snackbar.view.setBackgroundColor(Color.WHITE)
                    snackbar.setTextColor(Color.BLACK)
                    snackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE)

                    
                    // 自定义布局参数
                    val snackbarView = snackbar.view

                    // 定义圆角
                    val radius = 16f

// 创建一个 GradientDrawable
                    val drawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = radius
                        setColor(Color.WHITE) // 设置白色背景
                    }

// 将背景应用到 Snackbar
                    snackbarView.background = drawable
                    // The cast requires the snackbar view's layout params to be
                    // FrameLayout.LayoutParams.
                    val params = snackbarView.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.TOP
                    // These margins are raw pixels, not dp, so their on-screen size varies with
                    // density.
                    params.topMargin = 100 // 设置到顶部的距离，可以根据需要调整
                    params.marginStart = 30 // 设置左边距
                    params.marginEnd = 30 // 设置右边距
                    snackbarView.layoutParams = params
                    
                    // 显示弹窗
                    snackbar.show()
                    
                    // 设置5秒后自动消失
                    Handler(Looper.getMainLooper()).postDelayed({
                        // LENGTH_INDEFINITE never dismisses by itself, so this posted dismiss ends
                        // it after 5000 ms.
                        snackbar.dismiss()
                    }, 5000)
                }
            }
        }
    }

    /**
     * Stores the flags even when no panel exists, so a panel created later picks them up. Only two
     * of the three input containers are updated here, and the layout follows !isGame. Exceptions
     * are swallowed.
     */
    @ReactMethod
    fun updateExpandedView(showSimulationView:Boolean=false,isGame:Boolean=false) {
        this.showSimulationView = showSimulationView
        showGameView = isGame
        println("showSimulationView1: $showSimulationView")
        println("showSimulationView2: $showGameView")
        UiThreadUtil.runOnUiThread {
            try {
                expandedView?.let {
                    expandedView?.textToVoice?.updateInputContainer(showSimulationView,showGameView)
                    expandedView?.voiceChanger?.updateInputContainer(showSimulationView,showGameView)
                    val newParams = getExpandedViewParams(!isGame)
                    windowManager?.updateViewLayout(it, newParams)
                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Reloads the unlock view, then re-lays out the panel with the stored showGameView; with no
     * panel this does nothing.
     */
    @ReactMethod
    fun updateExpandedViewVipInfo() {

        UiThreadUtil.runOnUiThread {
            try {
                expandedView?.let {
                    expandedView?.reloadUnlockView()
                    val newParams = getExpandedViewParams(!showGameView)
                    windowManager?.updateViewLayout(it, newParams)
                }
            } catch (e: Exception) {

            }
        }
    }

    @ReactMethod
    fun refreshAll() {
        // Not posted to the UI thread, so the panel is touched on whichever thread JS calls from.
        expandedView?.refreshAll()
    }


    @ReactMethod
    fun hideFloatingView(callback: Callback) {
        try {
            floatingView?.remove()

            floatingView?.let {
                // References are cleared so the next showFloatingButton builds fresh views instead
                // of updating detached ones. hide() removes it only while shown: an open panel has
                // already taken it off.
                it.hide()
                floatingView = null
            }

            expandedView?.let {
                windowManager?.removeView(it)
                expandedView = null
            }
            // The next button's first tap then opens a panel instead of closing this one.
            isExpanded = false
            audioManagerHelper?.stopMonitoring()
            // Callback arguments follow an (error, result) pair: null and true on success, the
            // message and null on failure.
            callback.invoke(null, true)
        } catch (e: Exception) {
            callback.invoke(e.message, null)
        }
    }

    @ReactMethod
    fun hideExpandedView(isSimulation:Boolean=false,callback: Callback) {
        try {
            // The floating button stands again (an open panel had hidden it). Clearing expandedView
            // makes the next expansion create and add a new panel.
            showSimulationView = false
            showGameView = false
            isExpanded = false
            expandedView?.let {
                windowManager?.removeView(it)
                expandedView = null
            }
            // showGameView was just set to false, so the button is always reshown with false here.
            floatingView?.show(showGameView)
            callback.invoke(null, true)
        } catch (e: Exception) {
            callback.invoke(e.message, null)
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Example: at density 2.75, 16 dp gives 44.0 px; toInt truncates any fraction.
        val density = reactContext.resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
