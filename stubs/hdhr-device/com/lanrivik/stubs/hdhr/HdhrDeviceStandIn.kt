// Stand-in for an HDHomeRun network tuner: an in-memory device on loopback (NanoHTTPD)
// answering discover.json, lineup.json, lineup_status.json, lineup.post (scan, favorite) and the /auto/v<n>
// MPEG-TS stream from its own state, and holding the tuner state the libhdhomerun stand-in
// (stubs/hdhr-native, HdhrNativeStandIn) reads and changes: tuner locks, channel/program/target (the target gets
// the channel's stream over UDP), firmware version and upgrade. A scan finds, one by one, the channels on the air
// of its source; seeded channels may also start in the lineup. Only a device on port 80 is found by broadcast
// discovery (the app then reaches it without a port); any other is added by address, e.g. "127.0.0.1:<port>".
package com.lanrivik.stubs.hdhr

import com.squareup.moshi.Moshi
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class HdhrDeviceStandIn(
    val deviceId: String = "10A0B0C0",
    val host: String = "127.0.0.1",
    port: Int = 0,
    val tunerCount: Int = 2,
    val friendlyName: String = "HDHomeRun CONNECT DUO",
    val modelNumber: String = "HDHR5-2US",
    val firmwareName: String = "hdhomerun5_atsc",
    @Volatile var firmwareVersion: String = "20170612",
    val legacy: Boolean = false,
    val sourceList: List<String> = listOf("Antenna")
) {
    val deviceAuth: String = UUID.randomUUID().toString().replace("-", "")
    val port: Int get() = http.listeningPort
    /** What the app stores as the device's address: "host" on port 80, else "host:port". */
    val address: String get() = if (port == 80) host else "$host:$port"

    private class Channel(val fields: MutableMap<String, Any?>, val source: String, val media: ByteArray)
    private inner class Tuner(val index: Int) {
        var locked = false
        var streams = 0
        var channel = "none"
        var program = ""
        var target: Thread? = null
    }

    private val lock = Any()
    private val air = mutableListOf<Channel>()
    private val lineup = mutableListOf<Channel>()
    private val tuners = List(tunerCount) { Tuner(it) }
    private var scanSource = sourceList.first()
    private var scanning: Thread? = null
    private var progress = 0
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val http = object : NanoHTTPD(host, port) {
        override fun serve(session: IHTTPSession): Response = handle(session)
    }

    fun start(): HdhrDeviceStandIn {
        // idle keep-alive connections stay open, as the app's HTTP client reuses them without retrying
        http.start(0, true)
        running += this
        return this
    }

    fun stop() {
        running -= this
        synchronized(lock) { scanning?.interrupt(); tuners.forEach { it.target?.interrupt() } }
        http.stop()
    }

    /**
     * Puts a channel on the air of [source] (ATSC 8vsb; Channel fields such as HD or VideoCodec in [fields]);
     * [found] also puts it in the lineup as if scanned. [media] is what its stream sends, looped; by default
     * MPEG-TS null packets. Returns the guide number.
     */
    fun addChannel(number: String, name: String, frequency: Long, program: Int, found: Boolean = true,
                   source: String = sourceList.first(), media: File? = null, fields: Map<String, Any?> = emptyMap()): String {
        val c = Channel(linkedMapOf<String, Any?>("GuideNumber" to number, "GuideName" to name, "VideoCodec" to "MPEG2",
            "AudioCodec" to "AC3", "HD" to 0, "Modulation" to "8vsb", "Frequency" to frequency, "ProgramNumber" to program)
            .apply { putAll(fields) }, source, media?.readBytes() ?: NULL_TS)
        synchronized(lock) {
            air += c
            if (found) lineup += c
        }
        return number
    }

    /** The lineup as served (GuideNumber → fields), e.g. to see what lineup.post changed. */
    fun lineup(): Map<String, Map<String, Any?>> = synchronized(lock) { lineup.associate { it.fields["GuideNumber"] as String to it.fields.toMap() } }

    /** Tuners in use by a lock or a stream. */
    fun tunersInUse(): Int = synchronized(lock) { tuners.count { it.locked || it.streams > 0 } }

    private fun handle(s: NanoHTTPD.IHTTPSession): Response {
        val q = s.parameters.mapValues { it.value.firstOrNull() ?: "" }
        return when {
            s.uri == "/discover.json" -> ok(discover())
            s.uri == "/lineup.json" -> if (legacy) error(Status.NOT_FOUND, "legacy device") else ok(lineupJson())
            s.uri == "/lineup_status.json" -> ok(lineupStatus())
            s.uri == "/lineup.post" && s.method == NanoHTTPD.Method.POST -> post(q)
            s.uri.startsWith("/auto/v") -> stream(s.uri.removePrefix("/auto/v"))
            else -> error(Status.NOT_FOUND, "unknown ${s.uri}")
        }
    }

    private fun discover() = linkedMapOf<String, Any?>("FriendlyName" to friendlyName, "ModelNumber" to modelNumber,
        "FirmwareName" to firmwareName, "FirmwareVersion" to firmwareVersion, "DeviceID" to deviceId, "DeviceAuth" to deviceAuth,
        "TunerCount" to tunerCount, "BaseURL" to "http://$address", "LineupURL" to "http://$address/lineup.json")
        .apply { if (legacy) put("Legacy", 1) }

    fun lineupJson(): List<Map<String, Any?>> = synchronized(lock) {
        lineup.map { it.fields + ("URL" to "http://$address/auto/v${it.fields["GuideNumber"]}") }
    }

    private fun lineupStatus(): Map<String, Any?> = synchronized(lock) {
        if (scanning != null) mapOf("ScanInProgress" to 1, "Progress" to progress, "Found" to lineup.size)
        else mapOf("ScanInProgress" to 0, "ScanPossible" to 1, "Source" to scanSource, "SourceList" to sourceList)
    }

    private fun post(q: Map<String, String>): Response = synchronized(lock) {
        when {
            q["scan"] == "start" -> {
                scanSource = q["source"]?.takeIf { it in sourceList } ?: return error(Status.BAD_REQUEST, "unknown source")
                scanning?.interrupt()
                lineup.clear()
                progress = 0
                val onAir = air.filter { it.source == scanSource }
                scanning = thread(isDaemon = true, name = "hdhr-stand-in scan") { scan(onAir) }
            }
            q["scan"] == "abort" -> { scanning?.interrupt(); scanning = null }
            q["favorite"] != null -> {
                val v = q["favorite"]!!
                // the query's "+" reaches here as a space
                val flag = if (v.startsWith(" ")) '+' else v.first()
                val c = lineup.find { it.fields["GuideNumber"] == v.substring(1) } ?: return error(Status.NOT_FOUND, "no channel")
                c.fields["Favorite"] = if (flag == '+') 1 else 0
                if (flag == 'x') c.fields["Hidden"] = 1 else c.fields.remove("Hidden")
            }
            else -> return error(Status.BAD_REQUEST, "unknown command")
        }
        ok(null)
    }

    private fun scan(onAir: List<Channel>) {
        try {
            onAir.forEachIndexed { i, c ->
                Thread.sleep(SCAN_STEP_MS)
                synchronized(lock) { lineup += c; progress = (i + 1) * 100 / onAir.size }
            }
            Thread.sleep(SCAN_STEP_MS)
            synchronized(lock) { progress = 100; scanning = null }
        } catch (e: InterruptedException) {
        }
    }

    private fun stream(number: String): Response {
        val (c, t) = synchronized(lock) {
            val c = lineup.find { it.fields["GuideNumber"] == number } ?: return error(Status.NOT_FOUND, "Unknown Channel")
            val t = tuners.firstOrNull { !it.locked && it.streams == 0 } ?: return error(Status.SERVICE_UNAVAILABLE, "All Tuners In Use")
            t.streams++
            c to t
        }
        return NanoHTTPD.newChunkedResponse(Status.OK, "video/mpeg", object : InputStream() {
            val bytes = loop(c.media)
            override fun read() = bytes.read()
            override fun read(b: ByteArray, off: Int, len: Int) = bytes.read(b, off, len)
            override fun close() { synchronized(lock) { t.streams-- } }
        })
    }

    /** The media sent round and round (paced a little) while the device runs. */
    private fun loop(media: ByteArray) = object : InputStream() {
        var pos = 0
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (this@HdhrDeviceStandIn !in running) return -1
            if (pos == media.size) { pos = 0; Thread.sleep(5) }
            val n = minOf(len, media.size - pos)
            System.arraycopy(media, pos, b, off, n)
            pos += n
            return n
        }
    }

    // region the tuner control libhdhomerun reaches (see HdhrNativeStandIn)

    fun lockTuner(n: Int): Boolean = synchronized(lock) {
        val t = tuners.getOrNull(n) ?: return false
        if (t.locked || t.streams > 0) false else true.also { t.locked = true }
    }

    fun releaseTuner(n: Int) { synchronized(lock) { tuners.getOrNull(n)?.apply { locked = false; setTarget(index, "none") } } }

    fun setChannel(n: Int, channel: String): Boolean = synchronized(lock) { tuners.getOrNull(n)?.also { it.channel = channel } != null }

    fun setProgram(n: Int, program: String): Boolean = synchronized(lock) { tuners.getOrNull(n)?.also { it.program = program } != null }

    /** "ip:port" sends the tuned channel's stream there over UDP, 1316 bytes a datagram; "none" stops it. */
    fun setTarget(n: Int, target: String): Boolean = synchronized(lock) {
        val t = tuners.getOrNull(n) ?: return false
        t.target?.interrupt()
        t.target = null
        if (target == "none") return true
        val (mod, freq) = t.channel.split(":").takeIf { it.size == 2 } ?: return false
        val c = air.find { it.fields["Modulation"] == mod && it.fields["Frequency"].toString() == freq &&
                it.fields["ProgramNumber"].toString() == t.program } ?: return false
        val to = InetSocketAddress(target.substringBeforeLast(":"), target.substringAfterLast(":").toInt())
        t.target = thread(isDaemon = true, name = "hdhr-stand-in udp") {
            DatagramSocket().use { sock ->
                val bytes = loop(c.media)
                val buf = ByteArray(1316)
                while (!Thread.currentThread().isInterrupted) {
                    val len = bytes.read(buf, 0, buf.size).takeIf { it > 0 } ?: break
                    sock.send(DatagramPacket(buf, len, to))
                    try { Thread.sleep(1) } catch (e: InterruptedException) { break }
                }
            }
        }
        true
    }

    /** Takes a firmware image: its version is the first eight-digit date in it; an image without one is refused. */
    fun upgrade(image: File): Boolean {
        val date = Regex("(?<!\\d)(\\d{8})(?!\\d)").find(image.takeIf { it.isFile }?.readBytes()?.toString(Charsets.ISO_8859_1) ?: "")
        firmwareVersion = date?.value ?: return false
        return true
    }

    // endregion

    private fun ok(body: Any?): Response = if (body == null) NanoHTTPD.newFixedLengthResponse(Status.OK, "text/plain", "")
        else NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", json.toJson(body))

    private fun error(status: Status, message: String) =
        NanoHTTPD.newFixedLengthResponse(status, "text/plain", message).apply { addHeader("X-HDHomeRun-Error", message) }

    companion object {
        /** Devices started and not yet stopped, which broadcast discovery and the cloud stand-in see. */
        val running: MutableList<HdhrDeviceStandIn> = CopyOnWriteArrayList()
        var SCAN_STEP_MS = 200L
        /** MPEG-TS null packets (PID 0x1FFF). */
        private val NULL_TS = ByteArray(188 * 7) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> 0xFF }.toByte() }
    }
}
