/*
 * One named item in a help request, with a content type plus optional length, encoding and start
 * and end strings; contentLength can be set after construction.
 */
package com.lanrivik.android.util

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HelpRequestEntity(
        @Json(name="name") val name: String,
        @Json(name="content_type") val contentType: String,

        @Json(name="content_length") var contentLength: Long? = null,
        @Json(name="content_encoding") val contentEncoding: String? = null,

        @Json(name="starts_at") val startsAt: String? = null,
        @Json(name="ends_at") val endsAt: String? = null
)
