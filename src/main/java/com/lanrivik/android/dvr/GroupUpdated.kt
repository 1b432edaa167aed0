/*
 * Value object holding an id and a deleted flag that defaults to false.
 */
package com.lanrivik.android.dvr

data class GroupUpdated(
    val id: String,
    val deleted: Boolean = false
)
