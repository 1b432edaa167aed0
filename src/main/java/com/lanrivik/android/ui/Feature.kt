package com.lanrivik.android.ui

/**
 * One What's New entry: an icon glyph, a title and a description.
 */
data class Feature(val iconId: String, val title: String, val description: String)
