/*
 * Holds a user behavior's mainstay type, id and action, each nullable and empty by default.
 */
package com.normetix

data class UserBehaviorArg(
    val mainstayType: String? = "",
    val mainstayId: String? = "",
    val action: String? = ""
)
