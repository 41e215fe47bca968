/*
 * Sends a recorded audio file to a remote speech-to-speech endpoint and saves the returned audio
 * to a new file. speechToSpeech base64-encodes the input and builds a JSON body. Its headers
 * combine fixed tenant and app values with user credentials that getUserAuthHeaders reads from
 * persisted user storage. It then runs a ReactNativeBlobUtilReq built with the shared React Native
 * OkHttp client and the map from options(). The response handler decodes the base64 body into a
 * file under the document directory and reports through the caller's callback, either as (error,
 * null) or as (null, outputPath).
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
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import okhttp3.OkHttpClient
import org.json.JSONObject
import unnamed.UserStorage

class AndroidSTSHelper(private val context: Context) {
    /**
     * Used only by getUserAuthHeaders, which reads the persisted user state under
     * USER_STORAGE_KEY.
     */
    private val storage = AsyncStorageHelper(context)
    /**
     * Takes the client from React Native's OkHttpClientProvider, so this request uses the same
     * client as the app's JS networking.
     */
    val client: OkHttpClient = OkHttpClientProvider.getOkHttpClient()
    /**
     * Lenient parsing accepts stored JSON that strict mode would reject. The lazy delegate builds
     * the parser on the first header lookup.
     */
    private val gson by lazy { GsonBuilder().setLenient().create() }

    companion object {
        private const val USER_STORAGE_KEY = "user-storage"
        private const val BASE_URL = "https://sts-service.example/sts/hs/v1"
    }

    /**
     * Only audioPath and callback are required, and the other parameters have defaults. encoding
     * serves both as the requested output format and as the saved file's extension.
     */
    fun speechToSpeech(
        audioPath: String,
        speaker: String = "VC_BV700_streaming",
        isp: String = "hs",
        encoding: String = "mp3",
        callback: Callback
    ) {
        // The outer catch covers failures before the request is handed off, such as an unreadable
        // input file. It reports the exception message, or "Unknown error" when there is none.
        try {
            // The path is fixed before the request so the response handler writes to it. For
            // example, documentDir + "/audio/<millis>.mp3".
            val outputPath = FileUtils(context).dirs.documentDir + "/audio/" + System.currentTimeMillis() + "." + encoding
            val file = File(audioPath)
            // The whole file is read into memory and encoded without line breaks so it fits in one
            // JSON string. For example, a 3,000-byte file becomes 4,000 characters, the figure
            // logged as the audio data length.
            val audioData: String = file.inputStream().use { input ->
                val bytes = input.readBytes()
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            }

            // The Content-Type matches the JSON string passed as the request body.
            val headers = Arguments.createMap()
            headers.putString("Content-Type", "application/json")
            headers.putString("x-tenant-id", "xhm")
            headers.putString("x-app-id", "app")
            // 获取用户认证信息
            val authHeaders = getUserAuthHeaders()
            // An empty auth map means the request goes out with only the three fixed headers.
            authHeaders.forEach { (key, value) ->
                headers.putString(key, value)
            }

            // The field names and values here make up the whole request body. isp_parameter
            // carries the speaker voice.
            val bodyJson = JSONObject().apply {
                put("data", audioData)
                put("data_type", "base64")
                put("isp", isp)
                put("isp_parameter", speaker)
                put("encoding", encoding)
            }

            // 打印客户端请求信息
            Log.d("AndroidSTSHelper_STS_实时变声", "========== 客户端请求 ==========")
            Log.d("AndroidSTSHelper_STS_实时变声", "请求URL: $BASE_URL")
            Log.d("AndroidSTSHelper_STS_实时变声", "请求参数: 音频路径=$audioPath, 音色=$speaker, 服务商=$isp, 编码格式=$encoding")
            Log.d("AndroidSTSHelper_STS_实时变声", "音频数据长度: ${audioData.length} 字符")

            // Arguments in order are the options map, a fresh random UUID as this request's id,
            // the method, the URL, the headers, the JSON body, null and the shared client. The
            // callback receives the outcome.
            val req = ReactNativeBlobUtilReq(
                options(),
                UUID.randomUUID().toString(),
                "POST",
                BASE_URL,
                headers,
                bodyJson.toString(),
                null,
                client,
                object : Callback {
                    // Only the first argument (the error) and the third (the response body as
                    // text) are read. Other positions are ignored.
                    override fun invoke(vararg args: Any?) {
                        try {
                            val error = args[0]
                            val response = args[2]?.toString()

                            // 打印服务端返回信息
                            Log.d("AndroidSTSHelper_STS_实时变声", "========== 服务端响应 ==========")
                            // A non-null error is passed through unchanged as the callback's error
                            // argument, and no file is written.
                            if (error != null) {
                                Log.e("AndroidSTSHelper_STS_实时变声", "服务端返回错误: $error")
                                callback.invoke(error, null)
                                return
                            }

                            if (response == null) {
                                Log.e("AndroidSTSHelper_STS_实时变声", "变声失败: 未收到音频数据")
                                callback.invoke("No audio data received", null)
                                return
                            }

                            // 打印响应数据长度
                            Log.d("AndroidSTSHelper_STS_实时变声", "响应数据长度: ${response.length} 字符")

                            // Base64.DEFAULT tolerates line breaks in the response. Text that is
                            // not valid base64 throws, and the catch below reports it.
                            val bytes = Base64.decode(response, Base64.DEFAULT)
                            val outputFile = File(outputPath)
                            // Creates the audio directory on first use so that opening the output
                            // stream does not fail.
                            outputFile.parentFile?.mkdirs()
                            FileOutputStream(outputFile).use { it.write(bytes) }
                            // An empty response body decodes to zero bytes and leaves an empty
                            // file, which this check reports as a save failure.
                            if (outputFile.exists() && outputFile.length() > 0) {
                                Log.d("AndroidSTSHelper_STS_实时变声", "变声成功: 文件路径=$outputPath, 文件大小=${outputFile.length()} 字节")
                                println("TextToVoice Success: $outputPath")
                                callback.invoke(null, outputPath)
                            } else {
                                Log.e("AndroidSTSHelper_STS_实时变声", "变声失败: 保存音频文件失败")
                                callback.invoke("Failed to save audio file", null)
                            }
                        } catch (e: Exception) {
                            // Decoding and file-writing errors are reported with an "Error
                            // processing response:" prefix so they can be told apart from request
                            // errors.
                            Log.e("AndroidSTSHelper_STS_实时变声", "变声异常: ${e.message}")
                            callback.invoke("Error processing response: ${e.message}", null)
                        }
                    }
                }
            )
            // The outcome arrives only through the callback above. Nothing is returned from this
            // method.
            req.run()  // 发起请求
        } catch (e: Exception) {
            callback.invoke(e.message ?: "Unknown error", null)
        }
    }

    /**
     * Parses the stored JSON into UserStorage and reads the principal id, the principal type and
     * the access token from its login info. If nothing is stored, or any step of parsing or field
     * access throws, the result is an empty map.
     */
    private fun getUserAuthHeaders(): Map<String, String> {
        return try {
            val storageData = storage.getValue(USER_STORAGE_KEY)
            if (storageData != null) {
                val authState = gson.fromJson(storageData, UserStorage::class.java)
                val userId = authState.state.loginInfo.principal.id
                val userType = authState.state.loginInfo.principal.type
                val token = authState.state.loginInfo.accessToken

                // The token is sent in Bearer form, for example "Bearer abc" for a stored token of
                // abc.
                mapOf(
                    "x-user-id" to userId,
                    "x-user-type" to userType,
                    "Authorization" to "Bearer $token"
                )
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Builds the nested options map that the request constructor takes. Its keys are
     * MediaCollection, JSONStream, polyfill, wrap, config, fs, session, fetch, android, ios,
     * CanceledFetchError and base64. Only the fs.dirs paths and the base64 version hold values;
     * every other entry is null or an empty map.
     */
    private fun options(): WritableMap {
        val map = Arguments.createMap()
        val MediaCollection = Arguments.createMap()
        val polyfill = Arguments.createMap()
        val fs = Arguments.createMap()
        val android = Arguments.createMap()
        val ios = Arguments.createMap()
        val base64 = Arguments.createMap()
        val dirs = Arguments.createMap()

        // These directory paths are fixed strings written here and are not looked up from the
        // context at runtime. ApplicationSupportDir and LibraryDir are set to empty strings.
        dirs.putString("LegacyMovieDir", "/storage/emulated/0/Movies")
        dirs.putString("LegacyMusicDir", "/storage/emulated/0/Music")
        dirs.putString("LegacyDownloadDir", "/storage/emulated/0/Download")
        dirs.putString("LegacyPictureDir", "/storage/emulated/0/Pictures")
        dirs.putString("ApplicationSupportDir", "")
        dirs.putString("LibraryDir", "")
        dirs.putString("DCIMDir", "/storage/emulated/0/Android/data/com.xhm/files/DCIM")
        dirs.putString("DocumentDir", "/data/user/0/com.xhm/files")
        dirs.putString("MovieDir", "/storage/emulated/0/Android/data/com.xhm/files/Movies")
        dirs.putString("SDCardApplicationDir", "/storage/emulated/0/Android/data/com.xhm")
        dirs.putString("PictureDir", "/storage/emulated/0/Android/data/com.xhm/files/Pictures")
        dirs.putString("MainBundleDir", "/data/user/0/com.xhm")
        dirs.putString("SDCardDir", "/storage/emulated/0/Android/data/com.xhm/files")
        dirs.putString("MusicDir", "/storage/emulated/0/Android/data/com.xhm/files/Music")
        dirs.putString("LegacySDCardDir", "/storage/emulated/0")
        dirs.putString("DownloadDir", "/storage/emulated/0/Android/data/com.xhm/files/Download")
        dirs.putString("LegacyDCIMDir", "/storage/emulated/0/DCIM")
        dirs.putString("CacheDir", "/data/user/0/com.xhm/cache")

        // Every fs entry except dirs is explicitly null, so the keys are present but hold no
        // value.
        fs.putNull("df")
        fs.putNull("asset")
        fs.putNull("slice")
        fs.putMap("dirs", dirs)
        fs.putNull("scanFile")
        fs.putNull("createFile")
        fs.putNull("mkdir")
        fs.putNull("hash")
        fs.putNull("exists")
        fs.putNull("readFile")
        fs.putNull("syncPathAppGroup")
        fs.putNull("readFileWithTransform")
        fs.putNull("writeFileWithTransform")
        fs.putNull("lstat")
        fs.putNull("stat")
        fs.putNull("writeFile")
        fs.putNull("cp")
        fs.putNull("mv")
        fs.putNull("readStream")
        fs.putNull("isDir")
        fs.putNull("session")
        fs.putNull("ls")
        fs.putNull("appendFile")
        fs.putNull("unlink")
        fs.putNull("pathForAppGroup")
        fs.putNull("writeStream")
        fs.putNull("ReactNativeBlobUtilSession")

        polyfill.putNull("FileReader")
        polyfill.putNull("XMLHttpRequest")
        polyfill.putNull("Fetch")
        polyfill.putNull("File")
        polyfill.putNull("Blob")
        polyfill.putNull("Event")
        polyfill.putNull("ProgressEvent")
        android.putNull("getSDCardApplicationDir")
        android.putNull("getSDCardDir")
        android.putNull("addCompleteDownload")
        android.putNull("getContentIntent")
        android.putNull("actionViewIntent")
        ios.putNull("excludeFromBackupKey")
        ios.putNull("presentOptionsMenu")
        ios.putNull("presentOpenInMenu")
        ios.putNull("previewDocument")
        ios.putNull("openDocument")
        ios.putNull("presentPreview")
        base64.putString("version", "0.1.0")
        base64.putNull("decode")
        base64.putNull("encode")

        // The child maps are attached only after they are filled, and MediaCollection is attached
        // with no entries.
        map.putMap("MediaCollection", MediaCollection)
        map.putNull("JSONStream")
        map.putMap("polyfill", polyfill)
        map.putNull("wrap")
        map.putNull("config")
        map.putMap("fs", fs)
        map.putNull("session")
        map.putNull("fetch")
        map.putMap("android", android)
        map.putMap("ios", ios)
        map.putNull("CanceledFetchError")
        map.putMap("base64", base64)
        return map
    }
}
