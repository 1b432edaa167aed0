/*
 * Data holder with one on flag, which defaults to false.
 */
package com.lanrivik.android

data class ScreenStateChanged(
    val on: Boolean = false
)
