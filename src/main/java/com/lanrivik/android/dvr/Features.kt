/*
 * Holds three required feature flags; dvr and guide can be reassigned after construction.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Features(
  val bonjour: Boolean ,
  var dvr: Boolean ,
  var guide: Boolean,
)
