/*
 * Authentication and subscription status read by Moshi; user and subscription default to null when
 * absent.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Auth(
    val authenticated: Boolean,
    val subscribed: Boolean,
    val user: User? = null,
    val subscription: Subscription? = null,
    val verification: String
)
