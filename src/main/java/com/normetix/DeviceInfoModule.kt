/*
 * Exposes device identifiers and app build info to React Native JavaScript as promise-based
 * methods. Each method reads one value from Android or the project's helper classes and resolves
 * the promise with it. getImei and getOaid reject with their own error code when the read fails.
 */
package com.normetix

import android.content.Context
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.normetix.utils.BaseUtils
import com.normetix.utils.Device

class DeviceInfoModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches this module through NativeModules under this name.
     */
    override fun getName() = "DeviceInfoModule"

    @ReactMethod
    fun getImei(promise: Promise) {
        try {
            val telephonyManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // On recent Android releases this call can throw SecurityException, which the catch
            // below turns into an IMEI_ERROR rejection.
            val deviceId = telephonyManager.deviceId
            if (deviceId != null) {
                promise.resolve(deviceId)
            } else {
                // A null id is rejected with IMEI_NOT_FOUND, so JavaScript can tell it apart from
                // a thrown error.
                promise.reject("IMEI_NOT_FOUND", "Unable to fetch IMEI")
            }
        } catch (e: Exception) {
            promise.reject("IMEI_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getOaid(promise: Promise) {
        try {
            promise.resolve(Device.getOaid(reactApplicationContext))
        } catch (e: Exception) {
            promise.reject("OAID_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getDeviceId(promise: Promise) {
        // This method has no reject path: it resolves with the result of Device.id.
        promise.resolve(Device.id(reactApplicationContext))
    }

    @ReactMethod
    fun getAppBaseInfo(promise: Promise) {
        val versionName = BaseUtils.getVersionName()
        val channelValue = BaseUtils.getChannelValue()
        // The map reaches JavaScript as a plain object with versionName and channelValue string
        // fields.
        val map = Arguments.createMap()
        map.putString("versionName", versionName)
        map.putString("channelValue", channelValue)
        promise.resolve(map)
    }

}
