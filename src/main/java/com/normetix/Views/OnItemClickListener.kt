package com.normetix.Views

/** What a tab reports when one of its items is tapped: the tab's title. */
interface OnItemClickListener {
    fun onItemClick(title: String)
}
