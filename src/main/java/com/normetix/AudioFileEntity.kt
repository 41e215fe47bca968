/*
 * Holds one audio item's fields, all nullable with defaults; only favorite and unlocked can change
 * after creation.
 */
package com.normetix

data class AudioFileEntity(
  val id: Long? = 0,
  val createdAt: String? = "",
  val updatedAt: String? = "",
  val packageId: Long? = 0,
  val hiddenFlag: Int? = 0,
  val name: String? = "",
  val file: String? = "",
  val content: String? = "",
  val duration: Int? = 0,
  val unlockType: String? = "",
  val sort: Int? = 0,
  val ownerId: String? = "",
  val enableFlag: Int? = 0,
  var favorite: Boolean? = false,
  var unlocked: Boolean? = false
)
