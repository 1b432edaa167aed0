/*
 * Value object pairing a server string with a code string; both are required.
 */
package com.lanrivik.android.dvr

data class DVRRemoteAuthCompleted(
    val server: String,
    val code: String
)
