/*
 * Response body whose required poll_interval field is read as pollInterval.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyPinCodeNotReadyResponse(
    @Json(name = "poll_interval") val pollInterval: Int
)
