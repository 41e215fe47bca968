/*
 * Exposes one bridge call to JS that records the given OAID on Device and then sends the launch
 * conversion event, resolving with null once both calls return.
 */
package com.normetix.modules

import com.bytedance.ads.convert.BDConvert
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.normetix.utils.Device

class BDModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "RNBDModule"

    @ReactMethod
    fun sendLaunchEvent(oaid: String, promise: Promise) {
        Device.setOaid(oaid)
        BDConvert.sendLaunchEvent(reactApplicationContext)
        promise.resolve(null)
    }

}
