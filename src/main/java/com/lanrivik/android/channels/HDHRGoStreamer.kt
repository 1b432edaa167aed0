/*
 * Builds a stream URL for one channel in one of three hdhrv2 schemes and reads stream health
 * through javacpp pointers. The companion's init registers those schemes with MpvPlayer, so that
 * OpenCb opens any such URL via hdhr_open and gives mpv the resulting handle as its cookie. It
 * also installs the buffer-full and log handlers. init(context) must run before any instance is
 * built, because the constructor and computeMaxCacheSize read the lateinit cacheDir. Each instance
 * wipes the shared cache folder, creates a fresh one, chooses DVR, legacy or direct routing, and
 * later reads stats from a handle opened lazily for its URL.
 */
package com.lanrivik.android.channels

import android.content.Context
import android.os.StatFs
import com.lanrivik.android.Streamer2
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.HLSStreamer
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.StreamerBufferFull
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.android.util.log as logLibrary
import lib.rxbus.core.RxBus
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.mpv.MPVLib
import io.mpv.MpvPlayer
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Pointer
import java.io.File
import java.net.URL
import java.util.UUID
import kotlin.math.max

class HDHRGoStreamer(override val channel: Channel) : Streamer2 {
    override var recording: Recording? = null
        private set
    override val isLive: Boolean = true
    override val isEnded: Boolean
        get() = ended

    private var ended = false

    /**
     * Captured at construction and used as the earliest bound in the fallback branch of
     * availableTime.
     */
    private val startTime = getNowMillis()

    override val url: String get() {
        return streamUrl
    }

    private var streamPointer: Pointer? = null

    // Lazily opens the native stream handle for this URL.
    private fun openStream(): Pointer? {
        // The handle is cached once non-null; if the lookup returns null it is retried on every
        // access.
        if (streamPointer == null) {
            streamPointer = libchannels.hdhr_stream_for_url(url)
        }
        return streamPointer
    }

    override val lastError: String?
        get() {
            // Yields null when there is no handle or no error; the text is copied out before the
            // pointer is freed, so each read allocates and frees its own buffer.
            return openStream()?.let { s ->
                ChannelsLib.hdhr_get_last_error(s)?.let { loadError ->
                    val err = loadError.string
                    loadError.deallocate()
                    err
                }
            }
        }

    override val headers: Map<String, String>?
        get() = null

    override val signalStats: String?
        get() {
            return openStream()?.let { s ->
                ChannelsLib.hdhr_last_signal_stats(s)?.let { stats ->
                    val s = stats.string
                    stats.deallocate()
                    s
                }
            }
        }

    override val availableTime: Long
        get() = if (openStream() != null)
                    /**
                     * The native value is scaled by 1000 to match the millisecond fallback;
                     * without a handle the window reaches back one hour but never before
                     * startTime, so a stream started 10 minutes ago reports startTime.
                     */
                    ChannelsLib.hdhr_available_time(openStream()) * 1000
                else
                    max(startTime, getNowMillis(true) - 3600 * 1000L)

    override fun hasSignalErrors(): Boolean {
        // Reports false when no handle can be opened; hasNetworkErrors below follows the same
        // rule.
        return openStream()?.let { s -> ChannelsLib.hdhr_recent_signal_errors(s) } ?: false
    }

    override fun hasNetworkErrors(): Boolean {
        return openStream()?.let { s -> ChannelsLib.hdhr_recent_network_errors(s) } ?: false
    }

    override val device: Device?
        get() = channel.device

    /**
     * Dividing before multiplying keeps the product small. For example, 20,971,520 free bytes
     * gives 209,715 × 45 = 9,437,175, which is raised to 16,777,216. Because the floor is applied
     * last, it wins even when free space is below it.
     */
    fun computeMaxCacheSize(): Long {
        // 45% of current free space.
        var max = StatFs(cacheDir.path).freeBytes / 100 * 45
        max = Math.min(max, maxCacheSize) // Max cache size is 32GB
        max = Math.max(max, minCacheSize) // Minimum cache size is 16MB
        return max
    }

    override fun stop() {
    }

    override fun release() {
    }

    override fun supportsSeek(): Boolean = true

    companion object {
        private val minCacheSize = 16777216L
        private val maxCacheSize = 34359738368L

        /**
         * Each scheme has a default port, and init registers the same three names so that mpv
         * routes these URLs to openCb.
         */
        private val hdhrV2Protocol = URLProtocol("hdhrv2", 5004)
        private val dvrProtocol = URLProtocol("hdhrv2+dvr", 8089)
        private val legacyProtocol = URLProtocol("hdhrv2+legacy", 0)

        /**
         * A single instance is shared by all three scheme registrations and stays referenced by
         * the companion.
         */
        private val openCb = OpenCb()

        /**
         * Wraps the raw handle from hdhr_open as a pointer address so it can be stored as the mpv
         * stream cookie.
         */
        class CookiePointer(val cookie: Long) : Pointer() {
            init {
                address = cookie
            }
        }

        class OpenCb : MPVLib.mpv_stream_cb_open_ro_fn() {
            override fun call(
                userData: Pointer?,
                uri: BytePointer?,
                info: MPVLib.mpv_stream_cb_info?
            ): Int {
                if (info == null) {
                    return MPVLib.MPV_ERROR_LOADING_FAILED
                }

                if (uri == null) {
                    return MPVLib.MPV_ERROR_LOADING_FAILED
                }

                // A zero result from hdhr_open means the open failed, and mpv is told loading
                // failed.
                val cookie = libchannels.hdhr_open(uri.string)

                if (cookie == 0L) {
                    return MPVLib.MPV_ERROR_LOADING_FAILED
                }

                // The cookie is set on info before the same struct is passed to hdhr_init.
                info.cookie(CookiePointer(cookie))
                ChannelsLib.hdhr_init(ChannelsLib.mpv_stream_cb_info(info))

                return MPVLib.MPV_ERROR_SUCCESS
            }
        }

        class BufferFullCb : ChannelsLib.hdhrBufferFull() {
            override fun call(data: Pointer?) {
                // Subscribers on RxBus receive StreamerBufferFull(true); this class does not react
                // to it itself.
                RxBus.post(StreamerBufferFull(true))
            }
        }

        class LogSinkCb : ChannelsLib.logSink() {
            override fun call(message: BytePointer?) {
                message?.let {
                    // Null messages are dropped, and the rest are logged under the libchannels
                    // tag.
                    logLibrary("libchannels", it.string)
                }
            }
        }

        private val bufferFullCb = BufferFullCb()
        private val logSinkCb = LogSinkCb()

        /**
         * Reading this before init(context) throws, so clearCache and the constructor both depend
         * on init.
         */
        private lateinit var cacheDir: File
        fun clearCache() {
            File(cacheDir.path, "hrstreamer").deleteRecursively()
        }
        /**
         * Calling this again registers the schemes and handlers again and also wipes the cache.
         */
        fun init(context: Context) {
            MpvPlayer.registerStreamProtocol("hdhrv2", openCb)
            MpvPlayer.registerStreamProtocol("hdhrv2+legacy", openCb)
            MpvPlayer.registerStreamProtocol("hdhrv2+dvr", openCb)
            ChannelsLib.hdhr_register_buffer_full_handler(bufferFullCb)
            ChannelsLib.libchannels_register_log_sink(logSinkCb)
            cacheDir = context.cacheDir
            clearCache()
        }
    }

    private val streamUrl: String

    init {
        HLSStreamer.clearCacheIfLow()
        val s = File(cacheDir.path, "hrstreamer")
        // Every new instance deletes the whole hrstreamer folder, so an earlier instance's cache
        // goes with it.
        s.deleteRecursively()
        val cache = File(s.path, UUID.randomUUID().toString())
        cache.mkdirs()

        libchannels.hdhr_set_cache_root(cache.absolutePath)

        // Throws if the channel has no device.
        val device = channel.device!!
        val builder = URLBuilder()
        val dvr = DvrDiscovery
        // The DVR route is used when DVR is connected, tuner sharing is on and the device is
        // reachable via DVR, or whenever the device is not reachable locally, in which case
        // dvr.server!! throws if there is no server.
        if ((dvr.isConnected && AppSettings.isTunerSharing && device.isAvailableViaDVR) || !device.isAvailableLocally) {
            builder.protocol = dvrProtocol
            val server = dvr.server!!
            val url = URL(server.baseUrl)
            builder.host = url.host
            builder.port = url.port
            builder.parameters.append("device", device.deviceID)
            builder.parameters.append("channel", channel.guideNumber)
            // The transcoder parameter is left out only when the device reports "none".
            if (device.getTranscoder() != "none") {
                builder.parameters.append("transcoder", device.getTranscoder())
            }
            if (device.needsPortInAddress) {
                builder.parameters.append("emulated", "true")
            }
        } else if (device.isLegacy) {
            // Legacy devices get tuning details as query parameters, and a null modulation is sent
            // as an empty value.
            builder.protocol = legacyProtocol
            device.ipAddress?.let { address ->
                builder.host = address
            }
            builder.encodedPath = "/${channel.guideNumber}"
            builder.parameters.append("tuner_count", device.tunerCount.toString())
            builder.parameters.append("frequency", channel.frequency.toString())
            builder.parameters.append("program_number", channel.programNumber.toString())
            builder.parameters.append("modulation", channel.modulation ?: "")
        } else {
            builder.protocol = hdhrV2Protocol
            device.addressWithPort?.let { address ->
                builder.host = address
            }
            // For guide number 5.1, for example, the path becomes "/5.1".
            builder.encodedPath = "/${channel.guideNumber}"
            if (device.getTranscoder() != "none") {
                builder.parameters.append("transcoder", device.getTranscoder())
            }
            if (device.needsPortInAddress) {
                builder.parameters.append("emulated", "true")
            }
        }
        // Appended on every route, so each URL carries the cache limit computed for this instance.
        builder.parameters.append("max_cache_size", computeMaxCacheSize().toString())
        // Fixed for the instance's lifetime; url returns it, and openStream uses it to look up the
        // handle.
        streamUrl = builder.buildString()
    }
}
