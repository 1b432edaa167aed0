/*
 * Holds one event from a JSON object with capitalized keys; Type is required, and UpdatedAt is 0
 * when the key is absent.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Event(
    @Json(name = "Type")
    val type: String,
    @Json(name = "Name")
    val name: String?,
    @Json(name = "Value")
    val value: String?,
    @Json(name = "Version")
    val version: String?,
    @Json(name = "UpdatedAt")
    val updatedAt: Long = 0,
)
