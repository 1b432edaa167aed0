package com.lanrivik.android

import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device

/**
 * Contract for a playback stream. Values come from the live stream; nullable members can be
 * absent. Members with a body are those not every stream has.
 */
interface Streamer2 {
    val channel: Channel?
    val url: String?
    val headers: Map<String, String>? get() = null
    val isLive: Boolean
    val recording: Recording?
    val lastError: String? get() = null

    val isEnded: Boolean get() = false
    val signalStats: String? get() = null
    val availableTime: Long get() = 0L

    val device: Device?

    fun hasSignalErrors(): Boolean = false
    fun hasNetworkErrors(): Boolean = false

    /** Asks the server for the stream ahead of playing it. */
    fun enqueue() {}
    fun stop()
    fun release() {}

    fun supportsSeek(): Boolean
}
