/*
 * Abstract frame layout that holds a single item-click listener for its subclasses to call, and
 * requires them to implement data refresh and detail hiding.
 */
package com.normetix.Views

import android.content.Context
import android.widget.FrameLayout

abstract class BaseLayout(context: Context) : FrameLayout(context) {

    // 统一持有接口对象
    var itemClickListener: OnItemClickListener? = null

    /** 传入一个 OnItemClickListener 对象 */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /** 传入函数 (String) -> Unit */
    fun setOnItemClickListener(listener: (String) -> Unit) {
        // Wraps the lambda in the interface, so either overload replaces the one stored listener.
        itemClickListener = object : OnItemClickListener {
            override fun onItemClick(title: String) {
                listener(title)
            }
        }
    }

    abstract fun refreshData()
    abstract fun hideDetail()
}
