/*
 * Wraps an optional payload of any type with a status code and message, each with a default.
 */
package unnamed

data class BaseResponse<T>(
	val code: Int = 0,
	val message: String = "",
	val data: T?=null
)
