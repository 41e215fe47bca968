package com.normetix.Views

import com.normetix.AudioFileEntity

/**
 * One page of audio files; like AudioPackagePage, the defaults describe an empty page.
 */
data class PageListResponse(
    val page: Int = 0,
    val size: Int = 0,
    val totalCount: Int = 0,
    val totalPages: Int = 0,
    val entities: List<AudioFileEntity> = emptyList()
)
