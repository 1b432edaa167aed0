/*
 * Moshi adapter mapping ChannelAudience to its string value and back.
 */
package com.lanrivik.android.util

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class VisibilityModeAdapter {
    @ToJson fun toJson(mode: ChannelAudience) = mode.value
    /**
     * Any unrecognised string maps to MAIN instead of failing.
     */
    @FromJson fun fromJson(mode: String) = when (mode) {
        "kids" -> ChannelAudience.KIDS
        "both" -> ChannelAudience.BOTH
        "hidden" -> ChannelAudience.HIDDEN
        else -> ChannelAudience.MAIN
    }
}
