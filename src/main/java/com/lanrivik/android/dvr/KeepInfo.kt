/*
 * Holds two JSON-mapped strings, num and only, each with an empty default.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KeepInfo(
        val num: String = "",
        val only: String = ""
)
