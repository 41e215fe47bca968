/*
 * Carries type, id and name strings, which are empty by default, plus a default Profile.
 */
package unnamed

data class User (
  val type: String = "",
  val id: String = "",
  val name: String = "",
  val profile: Profile = Profile()
)
