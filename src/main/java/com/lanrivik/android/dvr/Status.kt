/*
 * Server status record read through Moshi; username is the only nullable field, and features holds
 * a nested Features object.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Status(
    val os: String,
    val arch: String,
    val version: String,
    val subscription: String,
    val username: String?,
    val features: Features
)
