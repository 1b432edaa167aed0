/*
 * Enumerates four channel audiences, each paired with a string value.
 */
package com.lanrivik.android.util

enum class ChannelAudience(val value: String) {
    MAIN(""),
    KIDS("kids"),
    BOTH("both"),
    HIDDEN("hidden")
}
