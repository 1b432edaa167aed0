/*
 * Wraps one native mpv player instance in a process-wide object. init creates and configures the
 * handle, copies bundled asset files into app storage, subscribes to property changes and starts a
 * background event thread. That thread turns mpv events and observed properties into cached fields
 * (position, duration, pause, buffering, track list) and PlayerState transitions. setState passes
 * each transition to the listener on the main looper. Callers drive playback through commands and
 * property setters that all target the same handle, so init must run first; a shutdown event
 * clears the handle and ends the event loop.
 */
package io.mpv

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.lanrivik.android.util.amazon
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.DoublePointer
import org.bytedeco.javacpp.IntPointer
import org.bytedeco.javacpp.LongPointer
import org.bytedeco.javacpp.Pointer
import org.bytedeco.javacpp.PointerPointer

/**
 * As an object, every caller shares one handle, one cached playback state and one listener; a
 * repeated init returns early instead of creating a second instance.
 */
object MpvPlayer {

    // Values of mpv's client API enums
    private const val MPV_FORMAT_STRING = 1
    /**
     * The format codes are used for observe and get requests, and are compared against the format
     * tag of event data and of nodes in convertNode.
     */
    private const val MPV_FORMAT_FLAG = 3
    private const val MPV_FORMAT_INT64 = 4
    private const val MPV_FORMAT_DOUBLE = 5
    private const val MPV_FORMAT_NODE = 6
    private const val MPV_FORMAT_NODE_ARRAY = 7
    private const val MPV_FORMAT_NODE_MAP = 8

    /**
     * Event ids are compared against event_id() in the event loop; ids not listed here only have
     * their name logged.
     */
    private const val MPV_EVENT_SHUTDOWN = 1
    private const val MPV_EVENT_LOG_MESSAGE = 2
    private const val MPV_EVENT_START_FILE = 6
    private const val MPV_EVENT_END_FILE = 7
    private const val MPV_EVENT_FILE_LOADED = 8
    private const val MPV_EVENT_VIDEO_RECONFIG = 17
    private const val MPV_EVENT_PLAYBACK_RESTART = 21
    private const val MPV_EVENT_PROPERTY_CHANGE = 22

    /**
     * An end-file reason equal to this value turns the state into ERROR instead of STOPPED.
     */
    private const val MPV_END_FILE_REASON_ERROR = 4

    /**
     * Each listed level maps to an Android log priority in the event loop; any other level is
     * logged as VERBOSE.
     */
    private const val MPV_LOG_LEVEL_FATAL = 10
    private const val MPV_LOG_LEVEL_ERROR = 20
    private const val MPV_LOG_LEVEL_WARN = 30
    private const val MPV_LOG_LEVEL_INFO = 40
    private const val MPV_LOG_LEVEL_DEBUG = 60

    private val TAG = "mpv"
    private val helper: Helper = Helper()

    /**
     * Set from paused-for-cache and consulted when pause changes, so a resume during buffering
     * reports BUFFERING rather than PLAYING.
     */
    private var buffering: Boolean = false
    /**
     * Falls back to 0.0 when mpv reports duration in any format other than double.
     */
    private var duration: Double = 0.0
    /**
     * Null before init and after the shutdown event; the event loop runs only while it is
     * non-null, and the methods that use !! throw outside that window.
     */
    private var handle: MPVLib.mpv_handle? = null
    /**
     * Receives (previous, new) state pairs from setState.
     */
    private var listener: ((PlayerState, PlayerState) -> Unit)? = null
    /** State changes reach the listener on the main looper, whichever thread first touches MpvPlayer (e.g. the API server's). */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Invoked on the event thread each time track-list changes, not on the file-loaded event.
     */
    private var onFileLoaded: (() -> Unit)? = null
    /**
     * Invoked on the event thread when mpv reports a video reconfig.
     */
    private var onPlaybackRestart: (() -> Unit)? = null
    private var paused: Boolean = false
    /**
     * Reset to 0.0 at each file start; seekTo compares the target against it to choose between
     * SKIP_FORWARD and SKIP_BACK.
     */
    private var position: Double = 0.0
    /**
     * Written through setState from both the event thread and caller threads.
     */
    private var state: PlayerState = PlayerState.STOPPED
    /**
     * Reset to SUCCESS at each file start and replaced by the end-file error code when a file ends
     * with an error.
     */
    private var status: ErrorCode = ErrorCode.SUCCESS
    /**
     * Replaced wholesale on each track-list change; setAudioTrack and setSubtitleTrack edit its
     * maps in place.
     */
    private var trackList: Array<MutableMap<String, Any?>> = arrayOf()

    /**
     * Started as soon as the object is created; its handler is passed to the helper together with
     * the surface texture listener class during init.
     */
    private val thread = HandlerThread("mpvSurfaceTexture").apply { start() }
    private val threadHandler = Handler(thread.looper)

    /**
     * filter builds a new array but reuses the same map objects, so selection edits made through
     * trackList show here.
     */
    val audioTracks: Array<MutableMap<String, Any?>>
        get() = trackList
            .filter { it["type"] == "audio" && it["dependent"] != true }
            .toTypedArray()

    /**
     * Yields -1 when no audio track is marked selected; for example, tracks with ids 1 and 2 and
     * only 2 selected give 2.
     */
    val selectedAudioId: Long
        get() = audioTracks.find { it["selected"] == true }?.get("id") as Long? ?: -1

    /**
     * Unlike audioTracks, dependent entries are not excluded here.
     */
    val subtitleTracks: Array<MutableMap<String, Any?>>
        get() = trackList
            .filter { it["type"] == "sub" }
            .toTypedArray()

    /**
     * Yields -1 when no subtitle track is marked selected, which is what loadFile's sid=no
     * normally leaves.
     */
    val selectedSubtitleId: Long
        get() = subtitleTracks.find { it["selected"] == true }?.get("id") as Long? ?: -1

    fun init(context: Context) {
        // Guards against a second native instance; the first successful call keeps its handle for
        // the life of the process.
        if (handle != null) return
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0")

        // Create mpv instance
        helper.setupLocale()
        // A null result from mpv_create aborts init before any file or option work.
        handle = MPVLib.mpv_create()
            ?: throw MPVError("mpv_create failed")

        // Copy certificate and font files into app directory
        val mpvDir = File(context.filesDir, "mpv")
        // mkdir is allowed to fail quietly when the directory already exists.
        mpvDir.mkdir()
        // Deleting the font first forces it to be copied again on every init, while cacert.pem is
        // copied only when missing.
        File(mpvDir, "subfont.ttf").delete()
        arrayOf("cacert.pem", "subfont.ttf").forEach { asset ->
            val outFile = File(mpvDir, asset)
            // Existing files are kept as they are, so only missing assets are copied.
            if (!outFile.exists()) {
                var input: InputStream? = null
                var output: OutputStream? = null
                try {
                    input = context.assets.open(asset, AssetManager.ACCESS_STREAMING)
                    output = FileOutputStream(outFile)
                    input.copyTo(output)
                } catch (e: IOException) {
                    log("$asset copy failed: $e")
                } finally {
                    // Both streams are closed even when opening one of them threw; a stream that
                    // was never opened is skipped.
                    input?.close()
                    output?.close()
                }
            }
        }

        // Set mpv config options
        setOption("config", "yes") // Enables config file support
        // Both config settings come before mpv_initialize because mpv loads its config file during
        // initialization.
        setOption("config-dir", mpvDir.absolutePath) // Config file directory

        // Set up event logging
        MPVLib.mpv_initialize(handle)
        // Per-module levels narrow the all=debug default for the listed modules.
        setOption("msg-level", "all=debug,cplayer=v,ffmpeg/audio=v,vo/gpu=info,vo/mediacodec_embed/osd=info")

        // Set playback options
        setOption("gpu-context", "android")
        setOption("deinterlace", "no")
        setOption("demuxer", "+lavf")
        // The discardcorrupt flag is appended only when the amazon flag is true.
        setOption("demuxer-lavf-o", "probesize=131072,position_order=1" + (if (amazon) ",fflags=+discardcorrupt" else ""))
        setOption("demuxer-lavf-probesize", "5000000")
        setOption("user-agent", "Channels App (Android)")
        setOption("tls-ca-file", File(mpvDir, "cacert.pem").absolutePath)
        setOption("ytdl", "no")
        setOption("ao", "audiotrack")
        setOption("audio-fallback-to-null", "yes")
        setOption("ad-lavc-downmix", "no")
        setOption("gapless-audio", "no")
        // Registers the helper's surface texture listener against the handle's native address
        // before the surfacetexture interop option is set.
        helper.attachSurfaceTextureListener(handle!!.address(), NativeOnFrameAvailableListener::class.java, threadHandler)
        setOption("gpu-hwdec-interop", "surfacetexture")
        setOption("opengl-es", "yes")
        setOption("vd-lavc-software-fallback", "no")
        // Hardware decoding is limited to the listed codecs, and software fallback is disabled for
        // them.
        setOption("hwdec-codecs", "mpeg2video,mpeg4,h264,hevc")
        setOption("cache-default", "no")
        setOption("demuxer-seekable-cache", "yes")
        // Read-ahead holds up to 95 seconds, capped by the byte limits below: 64000000 bytes ahead
        // and 32000000 behind.
        setOption("cache-secs", "95")
        setOption("demuxer-readahead-secs", "95")
        setOption("demuxer-max-bytes", "64000000")
        setOption("demuxer-max-back-bytes", "32000000")

        // Set up property changed event handlers
        MPVLib.mpv_observe_property(handle, 0, "time-pos", MPV_FORMAT_DOUBLE)
        // Each observation uses reply id 0; the requested format decides how the event branches
        // below decode the data, and track-list comes as a node tree so convertNode can walk it.
        MPVLib.mpv_observe_property(handle, 0, "duration", MPV_FORMAT_DOUBLE)
        MPVLib.mpv_observe_property(handle, 0, "pause", MPV_FORMAT_FLAG)
        MPVLib.mpv_observe_property(handle, 0, "paused-for-cache", MPV_FORMAT_FLAG)
        MPVLib.mpv_observe_property(handle, 0, "track-list", MPV_FORMAT_NODE)
        // Log messages at the terminal-default level arrive as log-message events in the loop
        // below.
        MPVLib.mpv_request_log_messages(handle, "terminal-default")

        // Start event loop in a new thread
        thread(name = "mpv-events") {
            // Native name strings are allocated once per thread, so each property event is matched
            // with strcmp without new allocations.
            val props = arrayOf("time-pos", "duration", "pause", "paused-for-cache", "track-list")
                .associateBy({ it }, ::BytePointer)

            // The loop ends only after the shutdown branch sets handle to null.
            while (handle != null) {
                // A timeout of -1 blocks until the next event arrives.
                val event = MPVLib.mpv_wait_event(handle, -1.0)

                // Handle mpv events here with "when"
                when (event.event_id()) {
                    MPV_EVENT_LOG_MESSAGE -> {
                        val data = event.data()
                        val msg = MPVLib.mpv_event_log_message(data)
                        val prefix = msg.prefix()
                        val text = msg.text()
                        // The mpv level picks the Android priority; for example, level 30 logs at
                        // Log.WARN.
                        log("[${prefix.string}] ${text.string}", when (msg.log_level()) {
                            MPV_LOG_LEVEL_FATAL -> Log.ASSERT
                            MPV_LOG_LEVEL_ERROR -> Log.ERROR
                            MPV_LOG_LEVEL_WARN -> Log.WARN
                            MPV_LOG_LEVEL_INFO -> Log.INFO
                            MPV_LOG_LEVEL_DEBUG -> Log.DEBUG
                            else -> Log.VERBOSE
                        })
                        // The pointer wrappers are released after the message has been logged.
                        prefix.deallocate()
                        text.deallocate()
                        msg.deallocate()
                        data.deallocate()
                    }
                    MPV_EVENT_PROPERTY_CHANGE -> {
                        val data = event.data()
                        val prop = MPVLib.mpv_event_property(data)
                        val name = prop.name()

                        when {

                            // Property names are matched by native string comparison; a name with
                            // no matching branch falls through to cleanup.
                            BytePointer.strcmp(name, props["time-pos"]) == 0 -> {
                                if (prop.format() == MPV_FORMAT_DOUBLE) {
                                    val value = prop.data()
                                    val structure = DoublePointer(value)
                                    position = structure.get()
                                    structure.deallocate()
                                    value.deallocate()
                                }
                            }

                            BytePointer.strcmp(name, props["duration"]) == 0 -> {
                                // Any other format resets duration to 0.0.
                                duration = if (prop.format() == MPV_FORMAT_DOUBLE) {
                                    val value = prop.data()
                                    val structure = DoublePointer(value)
                                    val result = structure.get()
                                    structure.deallocate()
                                    value.deallocate()
                                    result
                                } else {
                                    0.0
                                }
                            }

                            BytePointer.strcmp(name, props["pause"]) == 0 -> {
                                // The flag arrives as an int, and only 1 counts as paused.
                                paused = if (prop.format() == MPV_FORMAT_FLAG) {
                                    val value = prop.data()
                                    val flag = IntPointer(value)
                                    val result = flag.get()
                                    flag.deallocate()
                                    value.deallocate()
                                    result == 1
                                } else {
                                    false
                                }
                                log("property: pause = $paused")
                                // Precedence is paused, then buffering, then stopped; for example,
                                // resuming while paused-for-cache is true yields BUFFERING, and a
                                // pause=no notice while STOPPED keeps STOPPED instead of reporting
                                // PLAYING.
                                val newState = when {
                                    paused -> PlayerState.PAUSED
                                    buffering -> PlayerState.BUFFERING
                                    state == PlayerState.STOPPED -> PlayerState.STOPPED
                                    else -> PlayerState.PLAYING
                                }
                                setState(newState)
                            }

                            BytePointer.strcmp(name, props["paused-for-cache"]) == 0 -> {
                                // Only a flag value of 1 counts as buffering; any other format
                                // clears it.
                                buffering = if (prop.format() == MPV_FORMAT_FLAG) {
                                    IntPointer(prop.data()).get() == 1
                                } else {
                                    false
                                }
                                log("property: buffering = $buffering")
                                // Entering buffering always reports BUFFERING, but leaving it
                                // changes state only if still BUFFERING, so a seek or error state
                                // set in the meantime is kept.
                                if (buffering) {
                                    setState(PlayerState.BUFFERING)
                                } else if (state == PlayerState.BUFFERING) {
                                    setState(if (paused) PlayerState.PAUSED else PlayerState.PLAYING)
                                }
                            }

                            // The format check sits in the condition, so a track-list change in
                            // any other format does nothing.
                            BytePointer.strcmp(name, props["track-list"]) == 0 && prop.format() == MPV_FORMAT_NODE -> {
                                val value = convertNode(MPVLib.mpv_node(prop.data()))
                                // A non-list value yields an empty array, and list entries that
                                // are not maps are dropped.
                                trackList = if (value is List<*>) {
                                    value.mapNotNull { (it as? Map<String, Any?>)?.toMutableMap() }.toTypedArray()
                                } else {
                                    arrayOf()
                                }
                                log("property: track-list has ${trackList.size} entries")
                                // Runs on the event thread after the new track list has been
                                // stored.
                                onFileLoaded?.invoke()
                            }
                        }
                        // Data, name and property wrappers are released after every branch,
                        // matched or not.
                        data.deallocate()
                        name.deallocate()
                        prop.deallocate()
                    }
                    else -> {
                        // Every event other than log messages and property changes has its name
                        // logged.
                        val name = MPVLib.mpv_event_name(event.event_id())
                        log("event: ${name.string}")
                        name.deallocate()

                        when (event.event_id()) {
                            MPV_EVENT_SHUTDOWN -> {
                                // Destroying the client and clearing handle makes this the last
                                // iteration of the loop.
                                MPVLib.mpv_detach_destroy(handle)
                                handle = null
                            }
                            MPV_EVENT_FILE_LOADED -> {
                                setState(PlayerState.LOADED)
                            }
                            MPV_EVENT_PLAYBACK_RESTART -> {
                                // Restart settles only loading and seeking states; for example,
                                // SKIP_FORWARD with paused false becomes PLAYING, while BUFFERING
                                // or PAUSED are left alone.
                                val playerState = state
                                if (playerState in listOf(
                                        PlayerState.LOADING,
                                        PlayerState.LOADED,
                                        PlayerState.SEEKING_BACK,
                                        PlayerState.SEEKING_FORWARD,
                                        PlayerState.REWINDING,
                                        PlayerState.FAST_FORWARDING,
                                        PlayerState.SKIP_BACK,
                                        PlayerState.SKIP_FORWARD,
                                        PlayerState.AUTO_COMMERCIAL_SKIPPING)) {
                                    setState(if (paused) PlayerState.PAUSED else PlayerState.PLAYING)
                                }
                            }
                            // Each new file resets position and status before any position updates
                            // arrive.
                            MPV_EVENT_START_FILE -> {
                                setState(PlayerState.LOADING)
                                position = 0.0
                                setStatus(ErrorCode.SUCCESS)
                            }
                            MPV_EVENT_VIDEO_RECONFIG -> {
                                onPlaybackRestart?.invoke()
                            }
                            // An error end maps mpv's error code through ErrorCode.fromCode; any
                            // other reason, including stop, yields STOPPED.
                            MPV_EVENT_END_FILE -> {
                                val endFile = MPVLib.mpv_event_end_file(event.data())
                                if (endFile.reason() == MPV_END_FILE_REASON_ERROR) {
                                    setState(PlayerState.ERROR)
                                    setStatus(ErrorCode.fromCode(endFile.error()))
                                } else {
                                    setState(PlayerState.STOPPED)
                                }

                                endFile.deallocate()
                            }
                        }
                    }
                }
                // Each event wrapper is released before waiting for the next event.
                event.deallocate()
            }
        }
    }

    /**
     * Converts recursively: strings become String, doubles Double, int64 Long, flags Boolean,
     * arrays List and maps Map; any other format gives null, so a track-list becomes a List of
     * Maps such as "id" to a Long and "type" to a String.
     */
    private fun convertNode(value: MPVLib.mpv_node): Any? = when (value.format()) {
        MPV_FORMAT_STRING -> value.u_string().string
        MPV_FORMAT_DOUBLE -> value.u_double_()
        MPV_FORMAT_INT64 -> value.u_int64()
        MPV_FORMAT_FLAG -> value.u_flag() == 1
        MPV_FORMAT_NODE_ARRAY -> {
            val list = value.u_list()
            val values = list.values()
            // position(i) moves the values pointer to element i, and each element is converted
            // before the next move.
            0.until(list.num()).map {
                convertNode(values.position(it.toLong()))
            }
        }
        MPV_FORMAT_NODE_MAP -> {
            val list = value.u_list()
            val values = list.values()
            0.until(list.num()).map {
                // Keys and values share the same index, so key i is paired with value i.
                list.keys(it).string to convertNode(values.position(it.toLong()))
            }.toMap()
        }
        else -> null
    }

    /**
     * Passing null removes the callback.
     */
    fun setOnFileLoaded(fileLoaded: (() -> Unit)?) {
        onFileLoaded = fileLoaded
    }

    fun setOnPlaybackRestart(playbackRestart: (() -> Unit)?) {
        onPlaybackRestart = playbackRestart
    }

    /**
     * Only the latest listener is kept; transitions are posted to it on the main looper.
     */
    fun setListener(listener: ((PlayerState, PlayerState) -> Unit)?) {
        this.listener = listener
    }

    fun getProperty(property: String): Any? {
        val result = MPVLib.mpv_node()
        val error = MPVLib.mpv_get_property(handle, property, MPV_FORMAT_NODE, result)
        // A negative mpv error returns null instead of a partly filled node.
        if (error < 0) return null

        val value = convertNode(result)
        // Node contents are freed only after conversion has copied them into JVM values.
        MPVLib.mpv_free_node_contents(result)
        result.deallocate()
        return value
    }

    fun getStringProperty(property: String): String? {
        // A null result returns null; otherwise the native string is freed after being copied into
        // a Kotlin String.
        val value = MPVLib.mpv_get_property_string(handle, BytePointer(property)) ?: return null
        val result = value.string
        MPVLib.mpv_free(value)
        return result
    }

    fun getFlagProperty(property: String): Boolean {
        // Preset to 0, so a failed read returns false.
        val data = IntArray(1) { 0 }
        val value = IntPointer(*data)
        MPVLib.mpv_get_property(handle, property, MPV_FORMAT_FLAG, value)
        return value.get() == 1
    }

    fun getDoubleProperty(property: String): Double {
        // Preset to 0.0, so a failed read returns 0.0.
        val data = DoubleArray(1) { 0.0 }
        val value = DoublePointer(*data)
        MPVLib.mpv_get_property(handle, property, MPV_FORMAT_DOUBLE, value)
        return value.get()
    }

    fun getLongProperty(property: String): Long {
        val value = LongPointer(1)
        // Preset to 0, so a failed read returns 0.
        value.put(0)
        MPVLib.mpv_get_property(handle, property, MPV_FORMAT_INT64, value)
        return value.get()
    }

    fun setOption(key: String, value: String) {
        // The mpv return code is discarded, so an invalid option is ignored silently.
        MPVLib.mpv_set_option_string(handle, key, value)
    }

    fun setPropertyString(property: String, value: String) {
        MPVLib.mpv_set_property_string(handle, property, value)
    }

    fun setPropertyLong(property: String, value: Long) {
        val pointer = LongPointer(1)
        pointer.put(value)
        // The value is passed as a one-element int64 buffer.
        MPVLib.mpv_set_property(handle, property, MPV_FORMAT_INT64, pointer)
    }

    fun registerStreamProtocol(protocol: String, callback: MPVLib.mpv_stream_cb_open_ro_fn) {
        // Registers a read-only stream callback for the protocol prefix with null user data.
        MPVLib.mpv_stream_cb_add_ro(handle, protocol, null, callback)
    }

    fun attachSurface(surface: Surface) {
        // The surface attach and detach calls need init to have run, because handle!! throws
        // otherwise.
        helper.attachSurface(handle!!.address(), surface)
    }

    fun detachSurface() {
        helper.detachSurface(handle!!.address())
    }

    fun attachSubtitleSurface(surface: Surface) {
        helper.attachSubtitlesSurface(handle!!.address(), surface)
    }

    fun detachSubtitleSurface() {
        helper.detachSubtitlesSurface(handle!!.address())
    }

    /**
     * For example, a startTime of 30.0 builds "start=+30.0,pause=no,sid=no", and 0.0 builds
     * "start=none"; the file replaces the current one, starts unpaused and has subtitles off.
     */
    fun loadFile(url: String, startTime: Double) {
        command("loadfile", arrayOf(
            url,
            "replace",
            "start=${if (startTime != 0.0) "+$startTime" else "none"},pause=no,sid=no"))
    }

    fun setStatus(status: ErrorCode) {
        this.status = status
    }

    fun stop() {
        // The state is not changed here; the resulting end-file event moves it to STOPPED.
        command("stop", arrayOf())
    }

    fun play() {
        // The state follows later, when the pause property change reaches the event loop.
        setPropertyString("pause", "no")
    }

    fun pause() {
        // A pause request is ignored while stopped, buffering, failed, loading or just loaded.
        if (state !in listOf(PlayerState.STOPPED, PlayerState.BUFFERING, PlayerState.ERROR, PlayerState.LOADING, PlayerState.LOADED)) {
            setPropertyString("pause", "yes")
        }
    }

    fun seekRelative(position: Double, skip: Boolean = false) {
        // For example, -10 with skip false gives SEEKING_BACK, and 30 with skip gives
        // FAST_FORWARDING; because 0 is not positive, it counts as backward.
        if (state != PlayerState.STOPPED && state != PlayerState.ERROR) {
            setState(when {
                skip && position > 0 -> PlayerState.FAST_FORWARDING
                skip -> PlayerState.REWINDING
                position > 0 -> PlayerState.SEEKING_FORWARD
                else -> PlayerState.SEEKING_BACK
            })
            log("seeking by $position from ${this.position}")
            // A seek with no mode argument is relative, and the next playback-restart event
            // settles the state.
            command("seek", arrayOf("$position"))
        }
    }

    fun seekTo(position: Double, auto: Boolean = true) {
        if (state != PlayerState.STOPPED && state != PlayerState.ERROR) {
            // With auto false the state is unchanged, so playback restart settles it only if it is
            // already a seeking or loading state.
            if (auto) {
                setState(if (position > this.position) PlayerState.SKIP_FORWARD else PlayerState.SKIP_BACK)
            }

            command("seek", arrayOf("$position", "absolute"))
        }
    }

    fun addSubtitle(url: String) {
        // The auto flag is passed through to mpv with the URL.
        command("sub-add", arrayOf(url, "auto"))
    }

    fun setAudioTrack(id: Long) {
        // Update local trackList to reflect selection
        trackList.forEach {
            if (it["type"] == "audio" && it["dependent"] != true) {
                it["selected"] = it["id"] == id
            }
        }

        setPropertyLong("aid", id)
    }

    fun setSubtitleTrack(id: Long) {
        // Update local trackList to reflect selection
        trackList.forEach {
            if (it["type"] == "sub") {
                it["selected"] = it["id"] == id
            }
        }

        setPropertyLong("sid", id)
    }

    fun toggleStats() {
        // Sends the stats toggle binding through the generic command path.
        command("script-binding", arrayOf("stats/display-stats-toggle"))
    }

    private fun log(message: String, level: Int = Log.VERBOSE) {
        // Messages default to VERBOSE unless the caller passes another priority.
        Log.println(level, TAG, message)
    }

    fun command(name: String, args: Array<String>, log: Boolean = true) {
        // The log flag lets frequent callers skip the command log line.
        if (log) log("command: $name ${args.joinToString(" ") { it }}")
        // The trailing null terminates the argument list for mpv_command.
        val command = arrayOf(name, *args, null)
        MPVLib.mpv_command(handle, PointerPointer<Pointer>(*command))
    }

    /**
     * Synchronization keeps each previous and new state pair consistent across the event thread
     * and caller threads; the listener runs later on the main thread, in posting order.
     */
    @Synchronized
    fun setState(state: PlayerState) {
        val prevState = this.state
        this.state = state

        mainHandler.post {
            listener?.invoke(prevState, state)
        }
    }

    fun setPaused(paused: Boolean) {
        // Plain setters change cached fields without talking to mpv, so the next matching event
        // overwrites them.
        this.paused = paused
    }

    fun setBuffering(buffering: Boolean) {
        this.buffering = buffering
    }

    fun setDuration(duration: Double) {
        this.duration = duration
    }

    fun setPosition(position: Double) {
        this.position = position
    }

    fun setTrackList(trackList: Array<MutableMap<String, Any?>>) {
        this.trackList = trackList
    }

    fun setHandle(handle: MPVLib.mpv_handle?) {
        // Replacing the handle bypasses init, and setting null ends the event loop once its
        // current wait returns.
        this.handle = handle
    }

    // region Public Getters/Setters

    fun isBuffering() : Boolean {
        return buffering
    }

    fun getDuration() : Double {
        return duration
    }

    fun getHandle() : MPVLib.mpv_handle? {
        return handle
    }

    fun getListener() : ((PlayerState, PlayerState) -> Unit)? {
        return listener
    }

    fun getOnFileLoaded() : (() -> Unit)? {
        return onFileLoaded
    }

    fun getOnPlaybackRestart() : (() -> Unit)? {
        return onPlaybackRestart
    }

    fun isPaused() : Boolean {
        return paused
    }

    fun getPosition() : Double {
        return position
    }

    fun getTrackList() : Array<MutableMap<String, Any?>> {
        return trackList
    }

    fun getState(): PlayerState {
        return state
    }

    fun getStatus(): ErrorCode {
        return status
    }

    fun getStatusText(): String {
        // Reads native properties on each call; for example, position 12.5 and avsync 0.01 give
        // "AV: 12.500 A-V: 0.010 …", and failed reads show as zero.
        return "AV: %.3f A-V: %.3f Dropped: %d Cache: %.3fs + %dKB".format(
            position,
            getDoubleProperty("avsync"),
            getLongProperty("frame-drop-count"),
            getDoubleProperty("demuxer-cache-duration"),
            getLongProperty("cache-used"))

    }

    // endregion
}
