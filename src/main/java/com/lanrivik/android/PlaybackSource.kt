package com.lanrivik.android

import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device

/**
 * isAvailable, isBuffering and isFinished always return false. Nothing sets live or paused after
 * false.
 */
class PlaybackSource : Streamer2 {
    override val headers: Map<String, String?>? = null
    override val url: String?
    private var live = false
    override var recording: Recording? = null
    override val channel: Channel? = null
    private var paused = false
    override val title: String? = null
    override val subtitle: String? = null
    override val duration: Long = 0L
    override val device: Device? = null

    override fun isPaused(): Boolean {
        return paused
    }

    override fun isBuffering(): Boolean {
        return false
    }

    override fun isAvailable(): Boolean {
        return false
    }

    override fun prepare() {}

    override fun isFinished(): Boolean {
        return false
    }

    override fun isLive(): Boolean {
        return live
    }

    override fun stop() {}

    constructor(url: String) {
        this.url = url
    }

    /**
     * Throws if DvrDiscovery.server is null. The stream URL is resolved once, at construction.
     */
    constructor(recording: Recording) {
        this.url = DvrDiscovery.server!!.getStreamUrl(recording)
        this.recording = recording
    }
}
