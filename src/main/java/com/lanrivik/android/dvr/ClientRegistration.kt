/*
 * Pairs a cid string with ServerSideSettings, mapped to JSON by ClientRegistrationJsonAdapter.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClientRegistration(
  val cid: String,
  val settings: ServerSideSettings
)
