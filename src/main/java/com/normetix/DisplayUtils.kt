package com.normetix

import android.content.Context

/**
 * dp to px at the display density; the Int forms truncate toward zero, as the views' own private
 * dpToPx do.
 */
fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

fun dpToPxFloat(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density

// JvmName keeps the extensions apart from the two-argument forms, which have the same JVM signature.
@JvmName("contextDpToPx")
fun Context.dpToPx(dp: Int): Int = dpToPx(this, dp)

@JvmName("contextDpToPxFloat")
fun Context.dpToPxFloat(dp: Int): Float = dpToPxFloat(this, dp)
