/*
 * Carries what RecordingView.setProps applies: timer seconds, visibility and background style.
 */
package com.normetix

data class RecordingViewProps(
    val duration: Int,
    val visible: Boolean,
    val type: String = "white"
)
