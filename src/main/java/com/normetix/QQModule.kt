/*
 * Bridges QQ login from React Native to the Tencent SDK under the module name RCTQQAPI, then looks
 * up the user's unionid and can bind it to a server account. The constructor reads the app id from
 * manifest meta-data, and initQQ must run before login, which rejects with NOT_INIT while the
 * Tencent instance is null. login stores its listener in loginListener so that onActivityResult,
 * registered in initialize, can hand the login activity's result back to the SDK. On success the
 * listener fetches the unionid on a coroutine and resolves the JS promise with openid, token and
 * expiry, leaving unionid out if that lookup fails. bindUnionId signs the user id and time with
 * SHA-1 and posts the ids as a form.
 */
package com.normetix

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class QQModule(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext),ActivityEventListener {

  override fun getName() = "RCTQQAPI"

  /**
   * Set only in init; the two throws there cover the other paths, so the val is always assigned
   * once the module exists.
   */
  private val appId: String // 私有属性存储 appId
  private var api: Tencent? = null // QQ 实例
  private var isLogin = false
  private var loginListener: IUiListener? = null // 存储回调

  init {
    val ai = try {
      reactContext.packageManager.getApplicationInfo(
        reactContext.packageName,
        PackageManager.GET_META_DATA
      )
    } catch (e: PackageManager.NameNotFoundException) {
      // Wrapping in Error makes module construction fail outright instead of continuing without
      // meta-data.
      throw Error(e)
    }
    // 检查是否存在 QQ_APPID
    if (!ai.metaData.containsKey("QQ_APPID")) {
      throw Error("meta-data QQ_APPID not found in AndroidManifest.xml")
    } else {
      // toString keeps this working when the manifest value is all digits and Android stores it as
      // an Integer rather than a String.
      appId = ai.metaData["QQ_APPID"].toString()
    }
    println("QQ appId: $appId")
  }

  override fun initialize() {
    super.initialize()
    // Without this registration onActivityResult is never called, and the SDK never sees the login
    // result.
    reactApplicationContext.addActivityEventListener(this)
  }

  // 添加 onActivityResult 方法来处理回调
  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    println("onActivityResult called with requestCode: $requestCode, resultCode: $resultCode")
    // 将 onActivityResult 的结果传递给 Tencent SDK
    loginListener?.let {
      // Nothing is forwarded before the first login, because loginListener is still null then.
      Tencent.onActivityResultData(requestCode, resultCode, data, it)
    }
  }

  // 实现 ActivityEventListener 接口中的 onNewIntent 方法
  override fun onNewIntent(intent: Intent?) {
    println("onNewIntent called with intent: $intent")
  }
  @ReactMethod
  fun initQQ() {
    println("Initializing QQ with appId: $appId")
    println("reactApplicationContext: $reactApplicationContext")

    // Repeated calls keep the first instance; if createInstance throws, api stays null and login
    // keeps rejecting with NOT_INIT.
    if (api == null) {

      try {
        // 使用 reactApplicationContext.applicationContext 传递 Application Context
        api = Tencent.createInstance(appId, reactApplicationContext.applicationContext)
      } catch (e: Exception) {
        e.printStackTrace()
        println("Failed to initialize QQ API: ${e.message}")
      }
    }
  }

  @ReactMethod
  fun login(scopes: String?, promise: Promise) {

    // 确保 Tencent 实例已经初始化
    if (api == null) {
      promise.reject(NOT_INIT)
      return
    }
    isLogin = true

    // 会话仍有效时不再发起登录
    if (api?.isSessionValid == true) {
      // A session that is still valid is rejected with INVOKE_FAILED as the code, rather than
      // resolved with the existing login.
      promise.reject(INVOKE_FAILED)
    } else {
      // 创建一个新的监听器实例
      val newListener = object : IUiListener {
        override fun onComplete(response: Any?) {
          try {
            // A missing access_token, openid or expires_in throws here and ends in the PARSE_ERROR
            // rejection below.
            val responseJson = JSONObject(response.toString())

            // 获取登录信息
            val accessToken = responseJson.getString("access_token")
            val openid = responseJson.getString("openid")
            val expiresIn = responseJson.getLong("expires_in")

            // QQ登录专用日志
            println("QQ登录: 登录成功")
            println("QQ登录: access_token = ***")
            println("QQ登录: openid = $openid")
            println("QQ登录: expires_in = $expiresIn")

            println("QQ登录: 开始获取 unionid")

            // The unionid lookup runs on a coroutine; getUnionId moves the network call itself
            // onto the IO dispatcher.
            GlobalScope.launch {
              try {
                val unionId = getUnionId(accessToken)
                println("QQ登录: 成功获取 unionid: $unionId")

                val result = Arguments.createMap()
                result.putString("openid", openid)
                result.putString("access_token", accessToken)
                // The bridge map has no long type, so for example 7776000 reaches JS as the number
                // 7776000.0.
                result.putDouble("expires_in", expiresIn.toDouble())
                result.putString("unionid", unionId)
                promise.resolve(result)
              } catch (e: Exception) {
                println("QQ登录: 获取 unionid 失败: ${e.message}")
                e.printStackTrace()

                // This fallback resolves without a unionid key, so JS callers must treat unionid
                // as optional.
                val result = Arguments.createMap()
                result.putString("openid", openid)
                result.putString("access_token", accessToken)
                result.putDouble("expires_in", expiresIn.toDouble())
                promise.resolve(result)
              }
            }
          } catch (e: Exception) {
            promise.reject("PARSE_ERROR", e.message)
          }
        }

        override fun onError(error: UiError) {
          promise.reject(error.errorCode.toString(), error.errorMessage)
        }

        override fun onCancel() {
          promise.reject("CANCELLED", "User cancelled")
        }

        override fun onWarning(code: Int) {
        }
      }

      // 设置 loginListener
      loginListener = newListener

      // 调用 QQ 登录
      val loginScopes = scopes ?: "get_simple_userinfo"
      // A null scopes argument from JS falls back to get_simple_userinfo.
      api?.login(currentActivity, loginScopes, newListener)
    }
  }

  // 获取 unionid
  private suspend fun getUnionId(accessToken: String): String = withContext(Dispatchers.IO) {
    // The unionid=1 parameter asks the endpoint to include unionid in its reply.
    val unionIdUrl = "https://graph.qq.com/oauth2.0/me?access_token=$accessToken&unionid=1"
    val url = URL(unionIdUrl)
    println("QQ登录: 请求 unionid 接口: ${url.protocol}://${url.host}${url.path}")
    val connection = url.openConnection() as HttpURLConnection

    try {
      connection.requestMethod = "GET"
      connection.connectTimeout = 10000
      connection.readTimeout = 10000

      val responseCode = connection.responseCode
      println("QQ登录: 响应状态码: $responseCode")

      if (responseCode == HttpURLConnection.HTTP_OK) {
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        println("QQ登录: 原始响应数据: $response")

        // 处理JSONP格式的响应，提取JSON数据
        val jsonStr = response.substringAfter("(").substringBeforeLast(")")
        println("QQ登录: 解析后的 JSON: $jsonStr")

        val jsonResponse = JSONObject(jsonStr)
        // A reply with no unionid gives an empty string, which login resolves as unionid ""
        // instead of taking its fallback path.
        val unionId = jsonResponse.optString("unionid", "")
        println("QQ登录: 提取的 unionid: $unionId")
        unionId
      } else {
        println("QQ登录: HTTP 错误码: $responseCode")
        throw Exception("HTTP 错误码: $responseCode")
      }
    } catch (e: Exception) {
      println("QQ登录: getUnionId 异常: ${e.message}")
      e.printStackTrace()
      // Rethrowing sends login's coroutine into its catch block, which resolves without unionid.
      throw e
    } finally {
      // Runs on success and on failure, so the connection is released either way.
      connection.disconnect()
    }
  }

  @ReactMethod
  fun isQQInstalled(promise:Promise) {
    // Before initQQ has created the instance this is null, so the promise resolves with null
    // rather than false.
    val installed = api?.isQQInstalled(currentActivity)
    promise.resolve(installed)
  }

  @ReactMethod
  fun bindUnionId(userId: String, openid: String, unionid: String, promise: Promise) {
    println("QQ登录: 开始绑定 UnionID")
    println("QQ登录: userId = $userId")
    println("QQ登录: openid = $openid")
    println("QQ登录: unionid = $unionid")

    GlobalScope.launch {
      try {
        val result = bindUnionIdToServer(userId, openid, unionid)
        println("QQ登录: UnionID 绑定成功")
        // bindUnionIdToServer only returns true; every failure arrives as an exception and becomes
        // BIND_ERROR.
        promise.resolve(result)
      } catch (e: Exception) {
        println("QQ登录: UnionID 绑定失败: ${e.message}")
        e.printStackTrace()
        promise.reject("BIND_ERROR", e.message)
      }
    }
  }

  private suspend fun bindUnionIdToServer(userId: String, openid: String, unionid: String): Boolean = withContext(Dispatchers.IO) {
    // The server expects seconds, so for example 12345678 ms becomes 12345.
    val ctime = System.currentTimeMillis() / 1000
    val token = generateToken(userId, ctime)

    val bindUrl = "https://api.example/v1/app/authorize/qq/bind"
    val url = URL(bindUrl)
    println("QQ登录: 请求绑定接口: $url")
    println("QQ登录: token = ***")
    println("QQ登录: ctime = $ctime")

    val connection = url.openConnection() as HttpURLConnection

    try {
      connection.requestMethod = "POST"
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      connection.connectTimeout = 10000
      connection.readTimeout = 10000
      connection.doOutput = true

      // token is hex and ctime is digits, so only the three ids need URL encoding.
      val params = "token=$token&ctime=$ctime&user_id=${URLEncoder.encode(userId, "UTF-8")}" +
        "&openid=${URLEncoder.encode(openid, "UTF-8")}&unionid=${URLEncoder.encode(unionid, "UTF-8")}"
      // The token is masked before the parameters are printed.
      println("QQ登录: 请求参数: ${params.replace(token, "***")}")

      connection.outputStream.use { output ->
        output.write(params.toByteArray())
        output.flush()
      }

      val responseCode = connection.responseCode
      println("QQ登录: 绑定接口响应状态码: $responseCode")

      if (responseCode == HttpURLConnection.HTTP_OK) {
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        println("QQ登录: 绑定接口响应数据: $response")

        val jsonResponse = JSONObject(response)

        // Only code 0 counts as success; a reply without code defaults to -1 and fails with its
        // msg, or the fallback text.
        val code = jsonResponse.optInt("code", -1)
        if (code == 0) {
          println("QQ登录: UnionID 绑定成功")
          true
        } else {
          val error = jsonResponse.optString("msg", "未知错误")
          throw Exception("绑定失败: $error")
        }
      } else {
        throw Exception("HTTP 错误码: $responseCode")
      }
    } finally {
      connection.disconnect()
    }
  }

  private fun generateToken(userId: String, ctime: Long): String {
    // The parts are joined with no separators; for example userId "42" and ctime 1700 give
    // "421700" followed by the salt.
    val input = "$userId$ctime" + "YOUR_TOKEN_SALT"
    println("QQ登录: token 生成字符串: $userId$ctime***")
    return sha1(input)
  }

  private fun sha1(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-1").digest(input.toByteArray())
    // Each byte becomes two lowercase hex digits, including negative bytes such as -1 to ff, so
    // the 20-byte digest always gives 40 characters.
    return bytes.joinToString("") { "%02x".format(it) }
  }

  companion object {
    private const val INVOKE_FAILED = "QQ API invoke returns false."
    private const val NOT_INIT = "initApp required"
  }
}
