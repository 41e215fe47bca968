/*
 * Sends text to a remote text-to-speech endpoint, saves the returned audio as a file and reports
 * the result through a React Native callback. textToSpeech builds fixed headers plus user id, type
 * and bearer token from getUserAuthHeaders, which reads the stored user JSON through
 * AsyncStorageHelper. It also builds a JSON body with createRequestBody and hands both, with the
 * shared OkHttp client and the options() map, to ReactNativeBlobUtilReq. Its response callback
 * decodes the Base64 payload and writes it under documentDir/audio. The caller's callback gets an
 * error as the first argument, or null first and the file path second.
 */
package com.normetix

import android.content.Context
import android.util.Base64
import android.util.Log
import com.ReactNativeBlobUtil.ReactNativeBlobUtilReq
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.json.JSONObject
import unnamed.UserStorage
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 文字转语音助手类，通过原生OkHttp请求TTS服务并保存音频文件
 */
class AndroidTTSHelper(context: Context) {
    companion object {
        /**
         * Storage key of the logged-in user's JSON state; only getUserAuthHeaders reads it.
         */
        private const val USER_STORAGE_KEY = "user-storage"
        /**
         * Voice used when the caller passes none; it is sent to the endpoint as isp_parameter.
         */
        private const val DEFAULT_VOICE = "BV002_streaming"
    }
    /**
     * Opens the AsyncStorage SQLite connection as soon as this helper is constructed.
     */
    private val storage = AsyncStorageHelper(context)
    private val context = context
    /**
     * Built on first use in getUserAuthHeaders; lenient mode accepts JSON that strict Gson parsing
     * would reject.
     */
    private val gson by lazy {
        GsonBuilder().setLenient().create()
    }
    // 初始化原生OkHttp客户端
    val client: OkHttpClient = OkHttpClientProvider.getOkHttpClient();
    /**
     * 文字转语音
     * @param text 要转换的文本
     * @param voice 音色，默认为 BV002_streaming
     * @param isp 服务商，默认为 hs
     * @param encoding 音频的编码格式，默认为 mp3
     * @param callback 回调函数，返回错误信息或音频文件路径
     */
    fun textToSpeech(text: String,  voice: String = DEFAULT_VOICE, isp: String = "hs", encoding: String = "mp3", callback: Callback) {
        // This try only covers building and starting the request.
        try {
            // Read at call time, but the resulting path is only written to later, inside the
            // response callback.
            val documentDir = FileUtils(context).dirs.documentDir
            // The file name is the call time in epoch milliseconds plus the encoding as extension,
            // e.g. <millis>.mp3. Two calls in the same millisecond get the same path, and the
            // later write replaces the earlier file.
            val audioFilepath = "${documentDir}/audio/${System.currentTimeMillis()}.${encoding}"

            // 构建请求头
            val headers = Arguments.createMap()
            // Fixed headers are put first, and the optional auth headers are added to the same map
            // after them.
            headers.putString("Content-Type", "audio/*")
            headers.putString("x-tenant-id", "xhm")
            headers.putString("x-app-id", "app")
            // 添加用户认证头（如果登录了）
            getUserAuthHeaders().forEach { (key, value) ->
                headers.putString(key, value)
            }
            // The voice travels in the body under isp_parameter, next to text, isp and encoding.
            val requestBody = createRequestBody(text, voice, isp, encoding)
            // A new random UUID per call is handed to ReactNativeBlobUtilReq together with the
            // request.
            val uuid = UUID.randomUUID().toString()
            // 添加调试日志 - 客户端请求
            Log.d("TTS_文字变声", "========== 客户端请求 ==========")
            Log.d("TTS_文字变声", "请求URL: https://tts-api.example/tts/hs/v1")
            Log.d("TTS_文字变声", "请求参数: 文本内容=$text, 音色=$voice, 服务商=$isp, 编码格式=$encoding")
            Log.d("TTS_文字变声", "请求体: $requestBody")
            // run() is called directly on the request object. The anonymous Callback reads the
            // error from args[0] and the Base64 response from args[2]. Exceptions thrown while
            // building or starting the request reach the outer catch, and those raised while
            // handling the response reach the inner one.
            ReactNativeBlobUtilReq(options(), uuid, "POST", "https://tts-api.example/tts/hs/v1", headers, requestBody.toString(), null, client, object : Callback {
                override fun invoke(vararg args: Any?) {
                    try {
                        val err = args[0];
                        // 第三个参数为Base64编码的响应数据
                        // A null response is reported as "no audio" rather than decoded.
                        val wrapResponse = args[2]?.toString()

                        // 添加调试日志 - 服务端响应
                        Log.d("TTS_文字变声", "========== 服务端响应 ==========")

                        // A non-null error is forwarded unchanged, and no file is created.
                        if (err != null) {
                            Log.e("TTS_文字变声", "服务端返回错误: ${err}")
                            callback.invoke(err, null)
                            return
                        }

                        // Checked before decoding so that a missing payload gets its own message
                        // instead of an exception.
                        if (wrapResponse == null) {
                            Log.e("TTS_文字变声", "变声失败: 未收到音频数据")
                            callback.invoke("No audio data received", null)
                            return
                        }

                        Log.d("TTS_文字变声", "响应数据长度: ${wrapResponse.length} 字符")

                        // 解码Base64数据并保存为音频文件
                        val audioData = Base64.decode(wrapResponse, Base64.DEFAULT)
                        // Decoding happens before this File is opened, so an invalid Base64 string
                        // throws into the catch below and no file is created.
                        val audioFile = File(audioFilepath)
                        // Creates the audio directory on first use. Its return value is ignored,
                        // so a failure only shows up when the stream is opened.
                        audioFile.parentFile?.mkdirs()
                        // use closes the stream even if write throws. An existing file at the same
                        // path is truncated and overwritten.
                        FileOutputStream(audioFile).use { fos ->
                            fos.write(audioData)
                        }
                        // A payload that decodes to zero bytes still leaves a file behind, but its
                        // length of 0 sends the call down the failure branch.
                        if (audioFile.exists() && audioFile.length() > 0) {
                            Log.d("TTS_文字变声", "变声成功: 文件路径=${audioFilepath}, 文件大小=${audioFile.length()} 字节")
                            println("TextToVoice Success: ${audioFilepath}")
                            // On success the error slot is null and the second argument is the
                            // path string built before the request.
                            callback.invoke(null, audioFilepath)
                        } else {
                            Log.e("TTS_文字变声", "变声失败: 保存音频文件失败")
                            callback.invoke("Failed to save audio file", null)
                        }
                    } catch (e: Exception) {
                        // Bad Base64, I/O errors and a short args array all end here as a message
                        // string with a null path.
                        Log.e("TTS_文字变声", "变声异常: ${e.message}")
                        callback.invoke("Error processing response: ${e.message}", null)
                    }
                }
            }).run();
        } catch (e: Exception) {
            // Falls back to "Unknown error" when the exception carries no message.
            callback.invoke(e.message ?: "Unknown error", null)
        }
    }



    /**
     * 获取用户认证头部
     */
    private fun getUserAuthHeaders(): Map<String, String> {
        // A missing row, malformed JSON or a missing nested object makes this return an empty map,
        // and the request is then sent without user headers.
        return try {
            val userDataString = storage.getValue(USER_STORAGE_KEY)
            if (userDataString != null) {
                // Expects JSON shaped as state.loginInfo, holding principal.id, principal.type and
                // accessToken.
                val user = gson.fromJson(userDataString, UserStorage::class.java)
                mapOf(
                    "x-user-id" to user.state.loginInfo.principal.id,
                    "x-user-type" to user.state.loginInfo.principal.type,
                    "Authorization" to "Bearer ${user.state.loginInfo.accessToken}"
                )
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    // 构建请求体
    private fun createRequestBody(
        text: String,
        voice: String,
        isp: String,
        encoding: String
    ): JSONObject {
        // The endpoint receives text, isp, isp_parameter (the voice) and encoding as string
        // fields.
        return JSONObject().apply {
            put("text", text)
            put("isp", isp)
            put("isp_parameter", voice)
            put("encoding", encoding)
        }
    }

    /**
     * Builds the first ReactNativeBlobUtilReq argument. Only the dirs entries and base64.version
     * hold strings; every other entry is null or a map.
     */
    private fun options(): WritableMap {
        return Arguments.createMap().apply {
            // 顶层字段
            val mediaCollectionMap = Arguments.createMap()
            // MediaCollection is an empty map, not null.
            putMap("MediaCollection", mediaCollectionMap)
            putNull("JSONStream")

            // polyfill对象
            val polyfillMap = Arguments.createMap().apply {
                putNull("FileReader")
                putNull("XMLHttpRequest")
                putNull("Fetch")
                putNull("File")
                putNull("Blob")
                putNull("Event")
                putNull("ProgressEvent")
            }
            putMap("polyfill", polyfillMap)

            // 其他null字段
            putNull("wrap")
            putNull("config")

            // fs对象
            val fsMap = Arguments.createMap().apply {
                putNull("df")
                putNull("asset")
                putNull("slice")

                // dirs对象
                val dirsMap = Arguments.createMap().apply {
                    // These directory paths are literal strings and are not computed from context
                    // or FileUtils at runtime.
                    putString("LegacyMovieDir", "/storage/emulated/0/Movies")
                    putString("LegacyMusicDir", "/storage/emulated/0/Music")
                    putString("LegacyDownloadDir", "/storage/emulated/0/Download")
                    putString("LegacyPictureDir", "/storage/emulated/0/Pictures")
                    putString("ApplicationSupportDir", "")
                    putString("LibraryDir", "")
                    putString("DCIMDir", "/storage/emulated/0/Android/data/com.xhm/files/DCIM")
                    putString("DocumentDir", "/data/user/0/com.xhm/files")
                    putString("MovieDir", "/storage/emulated/0/Android/data/com.xhm/files/Movies")
                    putString("SDCardApplicationDir", "/storage/emulated/0/Android/data/com.xhm")
                    putString("PictureDir", "/storage/emulated/0/Android/data/com.xhm/files/Pictures")
                    putString("MainBundleDir", "/data/user/0/com.xhm")
                    putString("SDCardDir", "/storage/emulated/0/Android/data/com.xhm/files")
                    putString("MusicDir", "/storage/emulated/0/Android/data/com.xhm/files/Music")
                    putString("LegacySDCardDir", "/storage/emulated/0")
                    putString("DownloadDir", "/storage/emulated/0/Android/data/com.xhm/files/Download")
                    putString("LegacyDCIMDir", "/storage/emulated/0/DCIM")
                    putString("CacheDir", "/data/user/0/com.xhm/cache")
                }
                // dirs is the only entry in fs that is not null.
                putMap("dirs", dirsMap)

                putNull("scanFile")
                putNull("createFile")
                putNull("mkdir")
                putNull("hash")
                putNull("exists")
                putNull("readFile")
                putNull("syncPathAppGroup")
                putNull("readFileWithTransform")
                putNull("writeFileWithTransform")
                putNull("lstat")
                putNull("stat")
                putNull("writeFile")
                putNull("cp")
                putNull("mv")
                putNull("readStream")
                putNull("isDir")
                putNull("session")
                putNull("ls")
                putNull("appendFile")
                putNull("unlink")
                putNull("pathForAppGroup")
                putNull("writeStream")
                putNull("ReactNativeBlobUtilSession")
            }
            putMap("fs", fsMap)

            // 其他顶层字段
            putNull("session")
            putNull("fetch")

            // android对象
            val androidMap = Arguments.createMap().apply {
                putNull("getSDCardApplicationDir")
                putNull("getSDCardDir")
                putNull("addCompleteDownload")
                putNull("getContentIntent")
                putNull("actionViewIntent")
            }
            putMap("android", androidMap)

            // ios对象
            val iosMap = Arguments.createMap().apply {
                putNull("excludeFromBackupKey")
                putNull("presentOptionsMenu")
                putNull("presentOpenInMenu")
                putNull("previewDocument")
                putNull("openDocument")
                putNull("presentPreview")
            }
            putMap("ios", iosMap)

            // 其他顶层字段
            putNull("CanceledFetchError")

            // base64对象
            val base64Map = Arguments.createMap().apply {
                // version is the only string value in the base64 map; decode and encode are null.
                putString("version", "0.1.0")
                putNull("decode")
                putNull("encode")
            }
            putMap("base64", base64Map)
        }
    }
}
