/*
 * JS calls initialize, which settles notification permission and then starts the vendor client;
 * the token arrives later only as an event, not through the promise. The platform is resolved
 * again on every call instead of being cached, and vendorPushClient finds the client class by name
 * at runtime, so a class that cannot be loaded or built yields no client and no token.
 */
package com.normetix.modules

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.normetix.push.VendorPushClient

/**
 * PushModule 向 JS 层提供 Android 端推送平台信息，
 * 初始化厂商推送，并通过 PushTokenChanged 事件把推送 Token 发送给 JS 层。
 */
class PushModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private companion object {
        const val TAG = "PushModule"
        /**
         * Checked again in the result callback, so results for any other request code count as not
         * granted.
         */
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1024
    }

    override fun getName(): String = "PushModule"

    @ReactMethod
    fun initialize(requestPermission: Boolean, promise: Promise) {
        val platform = resolvePushPlatform()
        if (platform == null) {
            promise.resolve(false)
            return
        }

        // Below Android 13 there is no runtime notification permission, so the check is skipped
        // and push starts at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val granted = reactApplicationContext.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                if (!requestPermission) {
                    promise.resolve(false)
                    return
                }

                val activity = currentActivity
                // Only a PermissionAwareActivity can report the result back; the promise stays
                // open until that callback runs, and returning true marks the listener as handled.
                if (activity is PermissionAwareActivity) {
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        NOTIFICATION_PERMISSION_REQUEST_CODE,
                    ) { requestCode, _, grantResults ->
                        val isGranted = requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE &&
                            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                        if (isGranted) {
                            startVendorPush()
                        }
                        promise.resolve(isGranted)
                        true
                    }
                    return
                }

                // With no permission-aware activity the request cannot be made, so push is not
                // started.
                promise.resolve(false)
                return
            }
        }

        startVendorPush()
        promise.resolve(true)
    }

    @ReactMethod
    fun getPlatform(promise: Promise) {
        // Resolves null when no vendor platform applies.
        promise.resolve(resolvePushPlatform())
    }

    /**
     * 根据解析出的推送平台初始化厂商推送，并通过回调获取 Token。
     * Token 获取异步完成后会通过 RN 事件通知到 JS 层。
     */
    private fun startVendorPush() {
        // If no platform resolves, nothing is started and no event follows.
        val platform = resolvePushPlatform() ?: return
        vendorPushClient(platform)?.initialize(reactApplicationContext) { token: String ->
            if (token.isBlank()) return@initialize
            // Blank tokens were dropped above, so each PushTokenChanged event carries a platform
            // name and a non-empty token.
            val payload = Arguments.createMap().apply {
                putString("platform", platform)
                putString("token", token)
            }
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("PushTokenChanged", payload)
        }
    }

    /**
     * 将配置的推送厂商解析为平台字符串。
     * "ALL" 时按设备厂商自动检测，"NONE" 时返回 null 表示不初始化推送。
     */
    private fun resolvePushPlatform(): String? = when ("NONE") {
        "ALL" -> {
            // Manufacturer and brand are joined and lowercased so either field can match; checks
            // run top to bottom, so HONOR is tested before HUAWEI, e.g. manufacturer "HUAWEI" with
            // brand "HONOR" gives "huawei honor" and maps to HONOR.
            val manufacturer = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
            when {
                manufacturer.contains("honor") -> "HONOR"
                manufacturer.contains("huawei") -> "HUAWEI"
                manufacturer.contains("xiaomi") || manufacturer.contains("redmi") ||
                    manufacturer.contains("blackshark") -> "XIAOMI"
                manufacturer.contains("vivo") || manufacturer.contains("iqoo") -> "VIVO"
                manufacturer.contains("oppo") || manufacturer.contains("oneplus") ||
                    manufacturer.contains("realme") -> "OPPO"
                manufacturer.contains("meizu") -> "MEIZU"
                else -> null
            }
        }
        "NONE" -> null
        else -> "NONE"
    }

    private fun vendorPushClient(platform: String): VendorPushClient? {
        val className = when (platform) {
            "XIAOMI" -> "com.normetix.push.XiaomiPushClient"
            "HUAWEI" -> "com.normetix.push.HuaweiPushClient"
            "HONOR" -> "com.normetix.push.HonorPushClient"
            "OPPO" -> "com.normetix.push.OppoPushClient"
            "VIVO" -> "com.normetix.push.VivoPushClient"
            "MEIZU" -> "com.normetix.push.MeizuPushClient"
            else -> return null
        }

        return try {
            // Needs a no-argument constructor; a missing class, a failing constructor or a type
            // that is not a VendorPushClient throws an exception that is logged and turned into
            // null.
            Class.forName(className).getDeclaredConstructor().newInstance() as VendorPushClient
        } catch (error: Exception) {
            Log.w(TAG, "Unable to create $className", error)
            null
        }
    }

}
