/*
 * User profile; the defaults describe an uninitialized profile with empty fields.
 */
package unnamed

data class Profile(
    val initialized: Boolean = false,
    val avatar: String = "",
    val birthday: String = "",
    val name: String = ""
)
