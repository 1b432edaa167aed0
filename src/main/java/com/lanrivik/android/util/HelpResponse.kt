/*
 * Response body that pairs a submission identifier with an array of HelpResponseEntity values.
 */
package com.lanrivik.android.util

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HelpResponse(
  @Json(name = "submission_identifier") val submissionIdentifier: String,
  @Json(name = "entities") val entities: Array<HelpResponseEntity>,
)
