/*
 * Two string-to-string settings maps, global and client, read through Moshi.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerSideSettings(
        val global: Map<String, String>,
        val client: Map<String, String>,
)
