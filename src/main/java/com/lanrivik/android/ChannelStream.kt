/*
 * Presents a live tuner channel as a Streamer2, using the channel's guide number as the playback
 * URL. Its fixed fields mark the stream as live, not seekable, not recorded and not paused. The
 * live values (session status, elapsed time, device and stop) are looked up through the Streamer
 * registered for that URL on every access.
 */
package com.lanrivik.android

import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.Streamer
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.hdhr.HdhrDiscovery

class ChannelStream(public override val channel: Channel) : Streamer2 {
    public override val url: String = HdhrDiscovery.channelUri(channel.guideNumber)
    public override val headers: Map<String, String>? = null
    public override val recording: Recording? = null
    public override val isLive: Boolean = true
    public val playbackGroup: String? = null
    public val isRecording: Boolean = false
    public val isPaused: Boolean = false
    public override fun supportsSeek() = false

    private var finished: Boolean = false

    /**
     * Looked up by URL on each access, so it is null until a Streamer for this URL exists.
     */
    val streamer: Streamer?
        get() = Streamer.findByUrl(url)

    public val sessionId: String?
        get() = streamer?.status

    public override val isEnded: Boolean
        get() = finished

    /**
     * The value is 0 while no matching Streamer is found.
     */
    public override val availableTime: Long
        get() = streamer?.elapsedTime ?: 0

    public override val device: Device?
        get() = streamer?.device

    public override fun stop() {
        streamer?.stop()
    }

    public override fun release() {

    }

}
