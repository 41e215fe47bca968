/*
 * Bundles access and refresh tokens, their expiry values, token type, user and scopes, each with a
 * default.
 */
package unnamed

data class LoginInfo(
	val accessToken: String = "",
	val refreshToken: String = "",
	val accessExpiresIn: Int = 0,
	val refreshExpiresIn: Int = 0,
	val tokenType: String = "",
	val principal: User = User(),
	val scopes: List<String> = emptyList()
)
