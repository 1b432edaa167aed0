/*
 * Holds optional start and end strings, each defaulting to null when absent.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PaddingInfo(val start: String? = null,
                       val end: String? = null)
