/*
 * Holds a JSON object with a required Type and an optional Path.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Extra(
    val Type: String,
    val Path: String? = null,
)
