/*
 * Value object holding one required boolean flag, which has no default.
 */
package com.lanrivik.android.dvr

data class DVRClientChanged(
    val changed: Boolean
)
