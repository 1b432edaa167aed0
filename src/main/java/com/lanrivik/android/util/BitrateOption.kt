/*
 * Pairs a display title with an integer bitrate value as one option.
 */
package com.lanrivik.android.util

data class BitrateOption(val title: String, val bitrate: Int)
