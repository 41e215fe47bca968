/*
 * Each public call builds a request on the shared OkHttp client, with fixed tenant headers plus
 * the stored user's id, type and bearer token. It passes a Gson type for BaseResponse of the
 * expected payload to send, which enqueues the request and unwraps the envelope. get and getList
 * differ only in wrapping the element class in List; the POST and DELETE calls send the body as
 * JSON and expect a Boolean payload. One instance per process holds the application context.
 */
package unnamed

import android.content.Context
import com.facebook.react.modules.network.OkHttpClientProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.normetix.AsyncStorageHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

/**
 * Calls the app server at baseURL + path. Answers come in the BaseResponse envelope; code 0 hands
 * its data to onSuccess, anything else goes to onFailure. Callbacks run on OkHttp's thread.
 */
class HttpManager private constructor(context: Context) {

	/**
	 * For each request, exactly one of these two methods is called.
	 */
	interface RequestCallback<T> {
		fun onSuccess(response: T)
		fun onFailure(e: Exception)
	}

	companion object {
		@Volatile
		private var instance: HttpManager? = null

		fun getInstance(context: Context): HttpManager =
			instance ?: synchronized(this) {
				// The application context keeps the singleton from holding an Activity; contexts
				// passed in later calls are ignored.
				instance ?: HttpManager(context.applicationContext).also { instance = it }
			}
	}

	private val storage = AsyncStorageHelper(context)
	/**
	 * Uses React Native's shared OkHttp client, so these calls get the same client configuration
	 * as the JavaScript side's network requests.
	 */
	private val client: OkHttpClient = OkHttpClientProvider.getOkHttpClient()
	private val gson: Gson = GsonBuilder().setLenient().create()
	private val jsonType = "application/json; charset=utf-8".toMediaType()

	fun <T> get(path: String, clazz: Class<T>, callback: RequestCallback<T>) {
		// Generics are erased, so the full runtime Type is built here; for example,
		// PageListResponse gives BaseResponse<PageListResponse>.
		send(request(path).get().build(), TypeToken.getParameterized(BaseResponse::class.java, clazz).type, callback)
	}

	fun <T> getList(path: String, clazz: Class<T>, callback: RequestCallback<List<T>>) {
		// For TtsTimbre this builds BaseResponse<List<TtsTimbre>>, so Gson creates the list
		// elements as TtsTimbre and not as maps.
		val listType = TypeToken.getParameterized(List::class.java, clazz).type
		send(request(path).get().build(), TypeToken.getParameterized(BaseResponse::class.java, listType).type, callback)
	}

	fun postForBoolean(path: String, body: Any, callback: RequestCallback<Boolean>) {
		send(request(path).post(gson.toJson(body).toRequestBody(jsonType)).build(), booleanType(), callback)
	}

	fun deleteForBoolean(path: String, body: Any, callback: RequestCallback<Boolean>) {
		send(request(path).delete(gson.toJson(body).toRequestBody(jsonType)).build(), booleanType(), callback)
	}

	/**
	 * Uses the boxed java.lang.Boolean because a type argument has to be a class.
	 */
	private fun booleanType(): Type = TypeToken.getParameterized(BaseResponse::class.java, java.lang.Boolean::class.java).type

	/**
	 * Headers as AndroidTTSHelper sends them; the user's are added only when "user-storage" is stored.
	 */
	private fun request(path: String): Request.Builder {
		// path is appended as it is and may carry its own query string, as VoicePackgeDetail's
		// request does.
		val builder = Request.Builder().url(baseURL + path)
			.header("x-tenant-id", "xhm")
			.header("x-app-id", "app")
		try {
			storage.getValue("user-storage")?.let {
				val loginInfo = gson.fromJson(it, UserStorage::class.java).state.loginInfo
				builder.header("x-user-id", loginInfo.principal.id)
					.header("x-user-type", loginInfo.principal.type)
					.header("Authorization", "Bearer ${loginInfo.accessToken}")
			}
		} catch (e: Exception) {
			// Unreadable storage sends the request without the user's headers.
		}
		return builder
	}

	private fun <T> send(request: Request, type: Type, callback: RequestCallback<T>) {
		client.newCall(request).enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				callback.onFailure(e)
			}

			override fun onResponse(call: Call, response: Response) {
				val data: T
				// Gson parse errors are caught along with IO errors, so malformed JSON also
				// reaches onFailure.
				try {
					response.use {
						// A missing body reads as empty text; Gson turns that into null, and the
						// envelope check below rejects it.
						val text = it.body?.string() ?: ""
						// Any non-2xx status fails with its code and message, whatever the body
						// holds.
						if (!it.isSuccessful) throw IOException("HTTP ${it.code} ${it.message}")
						val body: BaseResponse<T>? = gson.fromJson(text, type)
						if (body == null || body.code != 0) throw IOException("code ${body?.code}: ${body?.message}")
						// An envelope with code 0 but null data also counts as a failure, so
						// onSuccess never receives null.
						data = body.data ?: throw IOException("no data")
					}
				} catch (e: Exception) {
					callback.onFailure(e)
					return
				}
				// onSuccess runs after the response is closed and outside the try, so an exception
				// it throws is not turned into an onFailure call.
				callback.onSuccess(data)
			}
		})
	}
}
