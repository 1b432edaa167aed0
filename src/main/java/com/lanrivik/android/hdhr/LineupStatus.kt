/*
 * Holds scan and source fields mapped from the JSON keys given in @Json; every property has a
 * default, so an instance can be built without arguments.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LineupStatus(
    @Json(name = "ScanInProgress") val scanInProgress: Int = 0,
    @Json(name = "ScanPossible") val scanPossible: Int = 0,
    @Json(name = "Source") val source: String? = null,
    @Json(name = "Found") val found: Int = 0,
    @Json(name = "Progress") val progress: Int = 0,
    @Json(name = "SourceList") val sourceList: Array<String> = emptyArray(),
)
