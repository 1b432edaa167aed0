/*
 * Data holder with one started flag, which defaults to true.
 */
package com.lanrivik.android

data class PlayerStarted(
    val started: Boolean = true
)
