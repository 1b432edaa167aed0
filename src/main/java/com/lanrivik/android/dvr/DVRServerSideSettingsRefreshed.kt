/*
 * Value object with a single boolean flag that defaults to true.
 */
package com.lanrivik.android.dvr

data class DVRServerSideSettingsRefreshed(
    val refreshed: Boolean = true
)
