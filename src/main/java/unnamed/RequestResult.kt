/*
 * A request outcome, either Success with its data or Error with an exception.
 */
package unnamed

sealed class RequestResult<out T> {
    data class Success<T>(val data: T) : RequestResult<T>()
    data class Error(val exception: Exception) : RequestResult<Nothing>()
}
