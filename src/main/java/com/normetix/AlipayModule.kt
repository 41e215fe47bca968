/*
 * Exposes a promise-based payment call to React Native, with the Alipay SDK's PayTask doing the
 * payment against the current activity. The promise resolves with true only when the SDK reports a
 * resultStatus of "9000"; any other status, a missing activity or any exception rejects it.
 */
package com.normetix

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AlipayModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "AlipayModule"
    }

    @ReactMethod
    fun pay(orderString: String, promise: Promise) {
        // payV2 blocks until the payment flow ends, so the whole call runs on a new thread and
        // does not hold up the thread that invoked the bridge method.
        Thread {
            try {
                val activity: Activity? = currentActivity
                if (activity == null) {
                    promise.reject("NO_ACTIVITY", "No current activity found")
                    // Returning from the thread lambda after rejecting keeps the code below from
                    // trying to use a null activity.
                    return@Thread
                }

                // 创建 PayTask 对象
                val alipay = PayTask(activity)
                // 调用 payV2 方法发起支付
                val result = alipay.payV2(orderString, true)

                // 检查支付结果
                val resultStatus = result["resultStatus"]
                // The result map is compared as text, so a missing resultStatus key gives null
                // here and takes the rejection branch.
                if (resultStatus == "9000") {
                    // 支付成功
                    promise.resolve(true)
                } else {
                    // 支付失败
                    promise.reject("PAYMENT_FAILED", "支付未完成")
                }
                println("PAYMENT_SUCCESS" + result)
            } catch (e: Exception) {
                // 捕获异常并拒绝 Promise
                promise.reject("PAYMENT_FAILED", e.message)
            }
        }.start()
    }
}
