/*
 * Carries one flag saying whether the kids section is enabled; data class equality compares only
 * that flag.
 */
package com.lanrivik.android.ui

data class KidsSectionChanged(
    val enabled: Boolean
)
