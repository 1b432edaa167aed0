/*
 * Moshi model for a JSON object with two required string fields, version and host.
 */
package com.lanrivik.android

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VersionInfo(
        @param:Json(name = "version") val version: String,
        @param:Json(name = "host") val host: String
)
