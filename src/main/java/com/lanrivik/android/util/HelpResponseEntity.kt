/*
 * A response entity: a name and its signed URL, read from snake_case JSON.
 */
package com.lanrivik.android.util

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HelpResponseEntity(
  @Json(name = "name") val name: String,
  @Json(name = "signed_url") val signedURL: String
)
