/*
 * Body of a help request, serialized with Moshi: device identifier and type, an optional username,
 * and mutable entity and related-device lists that start empty.
 */
package com.lanrivik.android.util

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HelpRequest(
        @Json(name="device_identifier") val deviceIdentifier: String,
        @Json(name="device_type") val deviceType: String,

        @Json(name="auth_username") val authUsername: String?,

        @Json(name="entities") val entities: MutableList<HelpRequestEntity> = mutableListOf(),
        @Json(name="related_devices") val relatedDevices: MutableList<HelpRequestRelatedDevices> = mutableListOf()
)
