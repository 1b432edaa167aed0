/*
 * Contract for playback details whose three read-only properties are all nullable.
 */
package com.lanrivik.android

interface PlaybackInfo {
    val title2: String?
    val subtitle: String?
    val number: Int?
}
