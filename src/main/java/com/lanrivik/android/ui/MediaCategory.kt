/*
 * Each category holds an icon string; LIBRARY's string is passed to HomeRowsFragment by
 * KidsLibraryFragment.
 */
package com.lanrivik.android.ui

enum class MediaCategory(val icon: String) {
    MOVIES("\uf008"),
    TV_SHOWS("\uF26C"),
    UP_NEXT("\uF01E"),
    LIBRARY("\uf518")
}
