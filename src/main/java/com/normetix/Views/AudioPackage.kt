/*
 * Holds one audio package record, and every field has a default, so an instance can be built with
 * no arguments or with only some of them.
 */
package com.normetix.Views

data class AudioPackage(
    val id: Long = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val mode: String = "",
    val categoryId: String = "",
    val categoryName: String = "",
    val name: String = "",
    val description: String = "",
    val image: String = "",
    val unlockType: String = "",
    val price: Double = 0.0,
    val sort: Int = 0,
    val auditFlag: Int = 0,
    val auditRemark: String = "",
    val auditTime: String = "",
    val recommendTag: Any? = null,
    val fakeTag: Any? = null,
    val enableFlag: Int = 0,
    val ownerId: String = ""
)
