// Replacement for anko's dimension helpers (org.jetbrains.anko, not served by any registry here):
// only the members the app calls, written from its call sites.
package org.jetbrains.anko

import android.content.Context
import android.view.View

/** [value] density-independent pixels in pixels for this screen. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

fun View.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

/** [px] pixels in density-independent pixels. */
fun Context.px2dip(px: Int): Float = px.toFloat() / resources.displayMetrics.density
