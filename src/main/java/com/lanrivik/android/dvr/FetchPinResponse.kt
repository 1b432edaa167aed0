/*
 * Maps a JSON response with snake_case keys onto camelCase properties; all five are non-null with
 * no defaults, so each key must appear.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FetchPinResponse(
    @Json(name = "pin") val pin: String,
    @Json(name = "token") val token: String,
    @Json(name = "display_url") val displayUrl: String,
    @Json(name = "qr_code_url") val qrCodeUrl: String,
    @Json(name = "poll_interval") val pollInterval: Int,
)
