/*
 * Bundles loginInfo, the isLoggedIn flag, vipInfo and ttsConfig, each with a default, plus a
 * version counter that can be reassigned.
 */
package unnamed

data class State (
    val loginInfo: LoginInfo = LoginInfo(),
    val isLoggedIn: Boolean = false,
    val vipInfo: UserVipRechargeAccount = UserVipRechargeAccount(),
    val ttsConfig: TTSConfig = TTSConfig(),
    var version: Int = 0
)
