/*
 * Expiry string and account counters are zero or empty by default; only valid can be reassigned.
 */
package unnamed

data class UserVipRechargeAccount (
  var valid: Int = 0,
  val expireTime: String = "",
  val totalAmount: Int = 0,
  val totalCount: Int = 0,
  val availableToken: Int = 0
)
