/*
 * Holds one page of audio packages along with its paging counts.
 */
package com.normetix.Views

data class AudioPackagePage(
    val page: Int = 0,
    val size: Int = 0,
    val totalCount: Int = 0,
    val totalPages: Int = 0,
    val entities: List<AudioPackage> = emptyList()
)
