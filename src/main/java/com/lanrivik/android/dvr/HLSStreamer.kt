package com.lanrivik.android.dvr

import android.content.Context
import android.os.StatFs
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.Streamer2
import com.lanrivik.android.channels.ChannelsLib
import com.lanrivik.android.channels.libchannels
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.android.util.getNowMillis as getStartMillis
import com.lanrivik.android.util.logMessage
import io.mpv.MPVLib
import io.mpv.MpvPlayer
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Pointer

/**
 * Implementation of Streamer2 that plays HLS through libchannels, registered with mpv under the
 * hls:// and hls+nocache:// protocols.
 */
class HLSStreamer(
    url: String,
    isRecording: Boolean = false
) : Streamer2 {
    /**
     * The plain server URL without the hls prefix; it is what libchannels and the server's fetch
     * calls receive.
     */
    private val httpUrl: String

    override var channel: Channel? = null
    override var recording: Recording? = null
    override fun supportsSeek() = true
    val isPausable: Boolean = true

    private val startTimeMillis = getStartMillis()

    /**
     * Both secondary constructors need DvrDiscovery.server to be set, or the !! throws
     * NullPointerException before the instance exists.
     */
    constructor(channel: Channel) : this(DvrDiscovery.server!!.getChannelStreamUrl(channel)) {
        this.channel = channel
    }

    constructor(recording: Recording) : this(DvrDiscovery.server!!.getHlsUrl(recording), true) {
        this.recording = recording
    }

    init {
        this.httpUrl = url
    }

    override val url: String = (if (isRecording) "hls://" else "hls+nocache://") + url

    /**
     * Stays null until stream is first read; if hls_stream_for_url returns null, the lookup is
     * tried again on the next read.
     */
    private var streamPointer: Pointer? = null
    val stream: Pointer?
        get() {
            if (streamPointer == null) {
                streamPointer = libchannels.hls_stream_for_url(httpUrl)
            }
            return streamPointer
        }

    /**
     * The native string is copied into a Kotlin String before deallocate frees it; the result is
     * null when there is no stream or no error.
     */
    override val lastError: String?
        get() {
            return stream?.let {
                ChannelsLib.hls_get_last_error(it)?.let { cptr ->
                    val result = cptr.string
                    cptr.deallocate()
                    result
                }
            }
        }

    override fun enqueue() {
        active += this
        DvrDiscovery.server?.fetchUrl(httpUrl)
    }

    override fun stop() {
        active -= this
        DvrDiscovery.server?.fetchStreamUrl(httpUrl)
    }

    /**
     * Earliest playable time: one hour before now, but never before this streamer was created. For
     * example, 20 minutes after creation it returns the start time, and 90 minutes after creation
     * it returns now minus 60 minutes.
     */
    override val availableTime: Long
        get() = max(startTimeMillis, getNowMillis(true) - (1000 * 60 * 60))

    val referrer: String? = null

    override val isLive = true
    val isRestartable = false
    val isEncrypted = false

    override val device: Device?
        get() = channel?.device

    /**
     * Uses the same copy-then-free pattern as lastError and wraps the JSON text under the single
     * key hls.
     */
    val stats: Map<String, String>?
        get() = stream?.let {
            ChannelsLib.hls_stats_json(it)?.let { cptr ->
                val stats = cptr.string
                cptr.deallocate()

                mapOf("hls" to stats)
            }
        }

    companion object {
        /**
         * CACHE_MTU is 256 MiB, so the cache spans 128 MiB to 16 GiB, 768 MiB of free space is
         * held back, and clearCacheIfLow acts below 32 GiB free.
         */
        private const val CACHE_MTU = 256 * 1024 * 1024L
        private const val CACHE_MAX = 64 * CACHE_MTU
        private const val CACHE_MIN = CACHE_MTU / 2
        private const val CACHE_RESERVE = 3 * CACHE_MTU
        private const val FREE_SPACE_LIMIT = 128 * CACHE_MTU
        private const val CACHE_DAYS_LIMIT = 10L
        /**
         * Set only by init; any read before that throws UninitializedPropertyAccessException.
         */
        private lateinit var cacheDir: File

        private val openCb = OpenCb()

        /** Streams asked of the DVR and not yet stopped. */
        private val active = mutableSetOf<HLSStreamer>()

        /**
         * Iterates over a copy because each stop removes its streamer from active during the loop.
         */
        fun stopAll() = active.toList().forEach { it.stop() }

        /**
         * Adds free disk space to what the HLS cache already holds, subtracts the reserve, then
         * clamps the result between the minimum and maximum. For example, 2 GiB free and 1 GiB
         * cached gives 2.25 GiB, while nothing free or cached gives a negative value that is
         * raised to 128 MiB.
         */
        fun getCacheSize(): Long {
            val stat = StatFs(cacheDir.path)

            return max(min(stat.freeBytes + ChannelsLib.hls_cache_size() - CACHE_RESERVE, CACHE_MAX), CACHE_MIN)
        }

        /**
         * Measures the cache before and after cleaning so the log can report the bytes cleared; it
         * logs only when hls_clean_old_cache returns true.
         */
        fun trimOldCache() {
            val cacheBefore = ChannelsLib.hls_cache_size()
            val deleted = ChannelsLib.hls_clean_old_cache(CACHE_DAYS_LIMIT)
            val cacheAfter = ChannelsLib.hls_cache_size()
            val cleared = cacheBefore - cacheAfter
            if (deleted) {
                logMessage("HLSStreamer", "Cleared $cleared bytes from HLS cache for items more than $CACHE_DAYS_LIMIT days old")
            }
        }

        /**
         * Clears the whole HLS cache, not just old items, when free space is under 32 GiB and the
         * cache is not empty.
         */
        fun clearCacheIfLow() {
            val stat = StatFs(cacheDir.path)
            val freeSpace = stat.freeBytes
            val cacheUsed = ChannelsLib.hls_cache_size()
            if (freeSpace < FREE_SPACE_LIMIT && cacheUsed > 0) {
                logMessage("HLSStreamer", "Clearing HLS cache due to limited disk space. Freeing $cacheUsed bytes")

                ChannelsLib.hls_clear_cache()
            }
        }

        fun getStackTrace(): String {
            val cptr = ChannelsLib.hls_stack_trace()
            val result = cptr.string
            cptr.deallocate()
            return result
        }

        /**
         * Must run before any stream is opened: it registers both schemes with mpv and sets
         * cacheDir, which getCacheSize reads from inside OpenCb.
         */
        fun init(context: Context) {
            MpvPlayer.registerStreamProtocol("hls", openCb)
            MpvPlayer.registerStreamProtocol("hls+nocache", openCb)

            cacheDir = context.cacheDir
            libchannels.hls_set_cache_root_parent(cacheDir.absolutePath)
            libchannels.hls_log_to_directory(cacheDir.absolutePath)
            libchannels.hls_set_user_agent(ChannelsApp.userAgent)

            trimOldCache()
        }

        /**
         * Wraps the raw handle returned by hls_open as a Pointer so it can be passed to
         * ChannelsLib calls and stored as mpv's cookie.
         */
        class CookiePointer(val cookie: Long) : Pointer() { init { address = cookie } }

        class OpenCb : MPVLib.mpv_stream_cb_open_ro_fn() {
            /**
             * Returns 0 on success and the same nonzero code for a missing info, a missing uri or
             * a zero handle from hls_open.
             */
            override fun call(userData: Pointer?, uri: BytePointer?, info: MPVLib.mpv_stream_cb_info?): Int {
                if (info == null) {
                    return -13
                }
                if (uri == null) {
                    return -13
                }

                val cookie = libchannels.hls_open(uri.string)
                if (cookie == 0L) {
                    return -13
                }

                // Mode and cache size are set on the handle before it is stored in info and handed
                // to hls_init.
                val ptr = CookiePointer(cookie)
                if (ChannelsApp.isCellular()) {
                    ChannelsLib.hls_set_mode_cellular(ptr)
                } else {
                    ChannelsLib.hls_set_mode_wifi(ptr)
                }
                ChannelsLib.hls_set_cache_size(ptr, getCacheSize())

                info.cookie(ptr)
                ChannelsLib.hls_init(ChannelsLib.mpv_stream_cb_info(info))

                return 0
            }
        }
    }
}
