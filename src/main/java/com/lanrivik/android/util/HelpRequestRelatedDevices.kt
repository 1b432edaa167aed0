/*
 * Holds a related device's identifier and type, bound to snake_case JSON keys.
 */
package com.lanrivik.android.util

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HelpRequestRelatedDevices(
  @Json(name = "device_identifier") val deviceIdentifier: String,
  @Json(name = "device_type") val deviceType: String,
)
