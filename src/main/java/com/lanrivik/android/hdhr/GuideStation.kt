/*
 * Holds one guide channel and its optional airings; @JsonClass leads Moshi to
 * GuideStationJsonAdapter, which reads and writes these keys.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GuideStation(
    @Json(name = "GuideNumber") val number: String,
    @Json(name = "GuideName") val name: String,
    @Json(name = "Affiliate") val affiliate: String?,
    @Json(name = "ImageURL") val image: String?,
    @Json(name = "PosterURL") val poster: String?,
    @Json(name = "Guide") val airings: Array<GuideAiring>?,
)
