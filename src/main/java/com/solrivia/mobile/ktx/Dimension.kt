package com.solrivia.mobile.ktx

import android.content.Context
import android.util.TypedValue

/** Converts [px] pixels to whole density-independent pixels for [context]'s display. */
fun pxToDp(px: Int, context: Context): Int =
    (px / context.resources.displayMetrics.density).toInt()

/** Converts this many dp to pixels for [context]'s display. */
fun Int.dpToPx(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics)
