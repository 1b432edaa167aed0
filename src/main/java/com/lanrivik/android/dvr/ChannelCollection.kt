/*
 * Holds a name, a slug and string items, mapped to JSON by ChannelCollectionJsonAdapter.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChannelCollection(
  val name: String,
  val slug: String,
  val items: List<String>
)
