/*
 * Wraps one State, which defaults to a new State that uses all of its own defaults.
 */
package unnamed

data class UserStorage (
  val state: State = State()
)
