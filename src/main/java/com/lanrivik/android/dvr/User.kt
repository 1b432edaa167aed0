/*
 * User record mapped by Moshi; avatar and name default to empty strings, the rest to null.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
        val avatar: String = "",
        val id: String? = null,
        val name: String = "",
        val subdomain: String? = null,
        val username: String? = null
)
