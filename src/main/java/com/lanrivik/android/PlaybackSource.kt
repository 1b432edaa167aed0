/*
 * Streamer2 source built either from a plain URL or from a Recording, whose stream URL comes from
 * the discovered DVR server. The remaining properties keep their initial values, and seeking is
 * reported as supported.
 */
package com.lanrivik.android

import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device

class PlaybackSource : Streamer2 {
    override val headers: Map<String, String>? = null
    override val url: String?
    private var live = false
    override var recording: Recording? = null
    override val channel: Channel? = null
    private var paused = false
    val title: String? = null
    val subtitle: String? = null
    val duration: Long = 0L
    override val device: Device? = null

    fun isPaused(): Boolean {
        return paused
    }

    fun isBuffering(): Boolean {
        return false
    }

    fun isAvailable(): Boolean {
        return false
    }

    fun prepare() {}

    fun isFinished(): Boolean {
        return false
    }

    override val isLive: Boolean get() {
        return live
    }

    override fun stop() {}

    override fun supportsSeek() = true

    constructor(url: String) {
        this.url = url
    }

    constructor(recording: Recording) {
        // The `!!` throws if no DVR server has been discovered when this constructor runs.
        this.url = DvrDiscovery.server!!.getStreamUrl(recording)
        this.recording = recording
    }
}
