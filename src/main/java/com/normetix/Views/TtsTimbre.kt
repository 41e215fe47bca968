package com.normetix.Views

/**
 * TTS 音色数据类
 */
data class TtsTimbre(
    val id: Long = 0,
    val name: String = "",
    val code: String = "",
    val image: String = "",
    val ispParameter: String = "",
    val gender: Int = 0,
    val scene: String = "",
    val audio: String = "",
    val unlockType: String = "",
    val sort: Int = 0,
    val enableFlag: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val isp: String = "",
    val unlocked: Boolean = false
)
