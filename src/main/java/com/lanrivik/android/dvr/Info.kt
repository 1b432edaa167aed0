/*
 * Holds DVR server info parsed from JSON; the getters turn the optional keep and padding strings
 * into plain values, giving empty text or 0 when a part is missing or not an integer.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Info(
        val disk: DiskInfo?,
        val padding: PaddingInfo? = null,
        val keep: KeepInfo? = null,
        val trash: TrashInfo
) {
    val keepDescription: String
        get() = keep?.only.orEmpty()

    val keepCount: Int
        get() = keep?.num?.toIntOrNull() ?: 0

    val paddingBefore: Int
        get() = padding?.start?.toIntOrNull() ?: 0

    val paddingAfter: Int
        get() = padding?.end?.toIntOrNull() ?: 0
}
