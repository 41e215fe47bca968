/*
 * Relays navigation requests to JavaScript. A broadcast receiver registered when the module is
 * constructed listens for com.normetix.ACTION_NAVIGATE and forwards its screenName extra as a
 * NAVIGATE_TO_SCREEN event. JavaScript can also call navigateToScreen directly for the same event.
 */
package com.normetix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class NavigationModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Assigned in init, so invalidate finds it set.
     */
    private lateinit var receiver: BroadcastReceiver

    init {
        registerBroadcastReceiver()
    }

    override fun getName(): String {
        return "NavigationModule"
    }

    fun registerBroadcastReceiver() {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "com.normetix.ACTION_NAVIGATE") {
                    val screenName = intent.getStringExtra("screenName")
                    // An intent without a screenName extra is ignored.
                    screenName?.let { navigateToScreen(it) }
                }
            }
        }
        val filter = IntentFilter("com.normetix.ACTION_NAVIGATE")
        val context = reactContext

        // From Android S on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps do not reach it. Older versions register it with no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                    receiver,
                    filter
            )
        }
    }

    /**
     * The receiver goes with the module, when its React context is torn down.
     */
    override fun invalidate() {
        reactContext.unregisterReceiver(receiver)
        super.invalidate()
    }

    @ReactMethod
    fun navigateToScreen(screenName: String) {
        println("navigateToScreen: $screenName")
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("NAVIGATE_TO_SCREEN", screenName)
    }
}
