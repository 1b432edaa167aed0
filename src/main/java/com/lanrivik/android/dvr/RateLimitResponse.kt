/*
 * Holds the retry interval that the JSON carries under the key retry_interval.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RateLimitResponse(@Json(name = "retry_interval") val pollInterval: Int)
