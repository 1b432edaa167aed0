/*
 * Holds one subscription record read from JSON with snake_case keys; only plan and status have no
 * default, so they alone must be supplied.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Subscription(
  @Json(name = "expires_at") val expiresAt: Long? = null,
  @Json(name = "generated_at") val generatedAt: Long = 0,
  @Json(name = "renewed_at") val renewedAt: Long = 0,
  @Json(name = "failed_at") val failedAt: Long? = null,
  @Json(name = "failure_reason") val failureReason: String? = null,
  val plan: String,
  val status: String,
  val subscribed: Boolean = false
)
