package com.lanrivik.android

import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device

/**
 * Contract for a playback stream. Values come from the live stream; nullable members can be
 * absent.
 */
interface Streamer2 {
    val channel: Channel
    val url: String?
    val headers: Map<String, String>?
    val isLive: Boolean
    val recording: Recording?
    val lastError: String?

    val isEnded: Boolean
    val signalStats: String?
    val availableTime: Long

    val device: Device?

    fun hasSignalErrors(): Boolean
    fun hasNetworkErrors(): Boolean

    fun stop()
    fun release()

    fun supportsSeek(): Boolean
}
