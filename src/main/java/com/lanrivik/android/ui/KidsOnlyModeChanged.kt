/*
 * Holds whether kids-only mode is now enabled, as one immutable flag.
 */
package com.lanrivik.android.ui

data class KidsOnlyModeChanged(
    val enabled: Boolean
)
