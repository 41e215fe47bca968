/*
 * Holds the text to show for an empty state.
 */
package com.normetix.Views

data class EmptyProps(
    val emptyText: String,
)
