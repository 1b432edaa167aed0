package com.lanrivik.android.util

/**
 * Each aspect string is width:height.
 */
enum class AspectRatio(val aspect: String) {
    PLACARD("4:3"), // Width / Height
    POSTER("2:3") // Width / Height
}
