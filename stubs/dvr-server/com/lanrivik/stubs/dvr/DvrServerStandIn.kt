// Stand-in for the home DVR server the app talks to (status, auth, client registration, guide, rules, jobs,
// files, groups, trash, collections, search, event stream, speed test) and for the outside hosts of PIN
// pairing and OAuth confirm. An in-memory server on loopback (NanoHTTPD) whose state the requests
// change; each change goes out on the event stream. Advertised over DNS-SD (JmDNS, loopback) as the service
// type DvrDiscovery browses. The subscription it reports is unpaid ("locked") unless a test sets it; it makes
// no key, so its token never passes the app's signed-token check.
@file:Suppress("UNCHECKED_CAST")

package com.lanrivik.stubs.dvr

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.util.ApiServer
import com.squareup.moshi.Moshi
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.thread

private typealias Obj = MutableMap<String, Any?>

class DvrServerStandIn(port: Int = 0) {
    /** What /status and /auth report; "locked" is unpaid. Only code among the tests sets another value. */
    @Volatile var subscriptionStatus = "locked"

    /** Server-side settings handed to every client on /dvr/clients/register (see [setSetting]). */
    val settings: Map<String, String> get() = synchronized(lock) { globalSettings.toMap() }

    /** The paths of the streams a client asked for (PUT) and has not finished (DELETE). */
    val streams: Set<String> get() = synchronized(lock) { wantedStreams.toSet() }

    val port: Int get() = http.listeningPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val http = object : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response = handle(session)
        // gzip would hold event lines back in its buffer
        override fun useGzipWhenAccepted(r: Response) = false
    }
    private val lock = Any()
    private val moshi = Moshi.Builder().build().adapter(Any::class.java)
    private val channels = mutableListOf<Obj>()
    private val airings = linkedMapOf<String, MutableList<Obj>>()
    private val rules = linkedMapOf<String, Obj>()
    private val jobs = linkedMapOf<String, Obj>()
    private val files = linkedMapOf<String, Obj>()
    private val groups = linkedMapOf<String, Obj>()
    private val collections = mutableListOf<Obj>()
    private val globalSettings = linkedMapOf<String, String>()
    private val clients = mutableMapOf<String, String>()
    private val wantedStreams = mutableSetOf<String>()
    private val pins = mutableMapOf<String, Obj>()
    private val codes = mutableSetOf<String>()
    private val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<ByteArray>>()
    private var lastPrograms = emptyMap<String, String>()
    private var nextId = 1
    private var clock = 0L
    private var timer: Timer? = null
    private var mdns: JmDNS? = null

    /** Starts listening on 127.0.0.1 and, with [advertise], announces the service over DNS-SD. */
    fun start(advertise: Boolean = true): DvrServerStandIn {
        // idle keep-alive connections stay open, as the app's HTTP client reuses them without retrying
        http.start(0, true)
        // jobs whose airing has ended become recordings
        timer = fixedRateTimer("dvr-stand-in", true, 1000L, 1000L) { synchronized(lock) { recordDueJobs(); commit() } }
        if (advertise) {
            val m = JmDNS.create(InetAddress.getLoopbackAddress(), "dvr-stand-in").also { mdns = it }
            thread(isDaemon = true, name = "dvr-stand-in mdns") {
                runCatching { m.registerService(ServiceInfo.create(SERVICE_TYPE, "DVR stand-in", port, "")) }
            }
        }
        return this
    }

    fun stop() {
        timer?.cancel()
        http.stop()
        subscribers.forEach { it.offer(END) }
        // JmDNS takes some seconds to say goodbye
        mdns?.let { m -> thread(isDaemon = true) { runCatching { m.close() } } }
        mdns = null
    }

    // region seeds (tests and the start)

    /** Adds a guide channel (GuideChannel fields may be given in [fields]); returns its number. */
    fun addChannel(number: String, name: String, fields: Map<String, Any?> = emptyMap()): String = change {
        channels += linkedMapOf<String, Any?>("ID" to id(), "CallSign" to name, "Name" to name, "Number" to number,
            "Hidden" to false, "Favorite" to false, "HD" to false).apply { putAll(norm(fields) as Obj) }
        emit("devices.updated", DEVICE)
        number
    }

    /** Adds an airing to the guide of [channel] (time in epoch seconds; more Airing fields in [fields]); returns its ProgramID. */
    fun addAiring(channel: String, title: String, time: Long, duration: Int, fields: Map<String, Any?> = emptyMap()): String = change {
        val a = airing(title, time, duration, linkedMapOf<String, Any?>("Channel" to channel, "Channels" to listOf(channel)) + fields)
        airings.getOrPut(channel) { mutableListOf() } += a
        rules.values.forEach { schedule(it) }
        emit("guide.updated", "X-$DEVICE")
        a["ProgramID"] as String
    }

    /** Adds a group (Group fields in [fields]); it is listed while it holds a recording. Returns its ID. */
    fun addGroup(name: String, fields: Map<String, Any?> = emptyMap()): String = change { newGroup(name, fields) }

    /** Adds a recorded file of an airing (Airing fields in [airing], Recording fields such as GroupID in [fields]); returns its ID. */
    fun addRecording(title: String, time: Long, duration: Int, airing: Map<String, Any?> = emptyMap(),
                     fields: Map<String, Any?> = emptyMap()): String = change {
        newFile(airing(title, time, duration, airing), norm(fields) as Obj)["ID"] as String
    }

    /** Adds a channel collection; returns its slug. */
    fun addChannelCollection(name: String, items: List<String>): String = change {
        val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-")
        collections += linkedMapOf<String, Any?>("name" to name, "slug" to slug, "items" to items)
        emit("collections.created", "channels/$slug")
        slug
    }

    fun setSetting(key: String, value: String) = change {
        globalSettings[key] = value
        emit("settings.updated", key)
    }

    /** What a person does on the pairing page: approves the PIN shown by the app. */
    fun approvePin(pin: String): Boolean = change {
        pins.values.filter { it["pin"] == pin }.onEach { it["approved"] = true }.isNotEmpty()
    }

    // endregion

    private fun <T> change(block: () -> T): T = synchronized(lock) { block().also { commit() } }

    private fun handle(s: NanoHTTPD.IHTTPSession): Response {
        // speed test: the page, its worker and the routes the worker times, served by the app's own server's code
        // (the stand-in runs in the app's process, which holds the page in its assets)
        if (s.method == NanoHTTPD.Method.GET && (s.uri == "/speedtest" || s.uri.startsWith("/speedtest/")))
            return ApiServer(ChannelsApp.instance).handleGet(s)
        val length = s.headers["content-length"]?.toIntOrNull() ?: 0
        val text = ByteArray(length).also { DataInputStream(s.inputStream).readFully(it) }.toString(Charsets.UTF_8)
        val path = s.uri.split('/').drop(1)
        val query = s.parameters.mapValues { it.value.firstOrNull() ?: "" }
        return try {
            val body = if (text.isBlank()) null else norm(moshi.fromJson(text))
            change { recordDueJobs(); route(s.method, path, query, body) }
        } catch (e: Exception) {
            text("$e", Status.BAD_REQUEST)
        }
    }

    private fun route(m: NanoHTTPD.Method, p: List<String>, q: Map<String, String>, body: Any?): Response {
        val get = m == NanoHTTPD.Method.GET
        val put = m == NanoHTTPD.Method.PUT
        val post = m == NanoHTTPD.Method.POST
        val delete = m == NanoHTTPD.Method.DELETE
        val paid = subscriptionStatus != "locked"
        return when {
            get && p.like("status") -> json(mapOf("os" to System.getProperty("os.name").lowercase(), "arch" to System.getProperty("os.arch"),
                "version" to VERSION, "subscription" to subscriptionStatus, "username" to USER,
                "features" to mapOf("bonjour" to true, "dvr" to true, "guide" to true)))
            get && p.like("auth") -> json(mapOf("authenticated" to true, "subscribed" to paid,
                "user" to mapOf("name" to USER, "username" to USER),
                "subscription" to mapOf("plan" to "standard", "status" to subscriptionStatus, "subscribed" to paid),
                "verification" to ""))
            post && p.like("dvr/clients/register") -> {
                val cid = clients.getOrPut((body as? Map<*, *>)?.get("machine_id").toString()) { UUID.randomUUID().toString() }
                json(mapOf("cid" to cid, "settings" to mapOf("global" to globalSettings, "client" to emptyMap<String, String>())))
            }
            get && p.like("dvr") -> {
                val disk = File(System.getProperty("java.io.tmpdir"))
                json(mapOf("disk" to mapOf("free" to disk.freeSpace, "total" to disk.totalSpace, "used" to disk.totalSpace - disk.freeSpace),
                    "padding" to mapOf("start" to "0", "end" to "0"), "keep" to mapOf("num" to "", "only" to ""),
                    "trash" to mapOf("after" to "$TRASH_DAYS")))
            }
            post && p.like("diagnostics") -> text("DVR stand-in $VERSION: ${channels.size} channels, ${rules.size} rules, " +
                "${jobs.size} jobs, ${files.size} files, ${groups.size} groups\n")

            // devices and guide
            get && p.like("devices") -> json(listOf(device()))
            get && p.like("devices/*") -> if (p[1] == DEVICE) json(device()) else notFound()
            get && p.like("devices/*/guide") -> {
                val from = q["time"]?.toLongOrNull() ?: nowSec()
                val to = from + (q["duration"]?.toLongOrNull() ?: 14400)
                json(channels.map { c ->
                    mapOf("Channel" to c, "Airings" to airings[c["Number"]].orEmpty()
                        .filter { it.long("Time") < to && it.long("Time") + it.long("Duration") > from }.sortedBy { it.long("Time") })
                })
            }
            get && p.like("devices/*/channels") -> json(device()["Channels"])
            put && p.like("devices/*/channels/*/*") && p[4].startsWith("toggle_") -> {
                val c = channels.firstOrNull { it["Number"] == p[3] } ?: return notFound()
                c[p[4].removePrefix("toggle_").replaceFirstChar { it.uppercase() }] = q["value"] == "true"
                emit("devices.updated", DEVICE)
                json(c)
            }
            (put || delete) && p.like("devices/*/channels/*/hls") ->
                if (channels.any { it["Number"] == p[3] }) wanted(put, p) else notFound()
            // a channel plays the media file its Path field names (HLS too, as the plain stream)
            get && (p.like("devices/*/channels/*/stream.mpg") || p.like("devices/*/channels/*/hls")) ->
                media(channels.firstOrNull { it["Number"] == p[3] }?.get("Path"))

            // programs, rules, jobs
            get && p.like("dvr/programs") -> json(programs())
            get && p.like("dvr/rules") -> json(rules.values.sortedBy { it.long("Priority") }.map { ruleOut(it) })
            post && p.like("dvr/rules/new") -> {
                val r = linkedMapOf<String, Any?>("Paused" to false, "Rerecord" to false, "KeepOnly" to "", "KeepNum" to 0L,
                    "PaddingStart" to 0L, "PaddingEnd" to 0L).apply { putAll(body as Obj) }
                r["ID"] = id()
                r["Priority"] = (rules.values.maxOfOrNull { it.long("Priority") } ?: -1) + 1
                rules[r["ID"] as String] = r
                changed("rules", r, true)
                schedule(r)
                json(ruleOut(r))
            }
            post && p.like("dvr/rules/priority") -> {
                (body as Map<String, Any?>).forEach { (id, n) -> rules[id]?.let { it["Priority"] = n; changed("rules", it) } }
                json(rules.values.sortedBy { it.long("Priority") }.map { ruleOut(it) })
            }
            p.like("dvr/rules/*") || p.like("dvr/rules/*/*") -> {
                val r = rules[p[2]] ?: return notFound()
                when {
                    get && p.size == 3 -> {}
                    delete && p.size == 3 -> {
                        rules.remove(p[2])
                        unschedule(r)
                        emit("rules.deleted", p[2])
                        return json(ruleOut(r))
                    }
                    put && p.size == 3 -> { r.putAll(body as Obj); r["ID"] = p[2] }
                    put && p[3] == "pause" || put && p[3] == "resume" -> r["Paused"] = p[3] == "pause"
                    else -> return notFound()
                }
                if (!get) {
                    changed("rules", r)
                    unschedule(r)
                    schedule(r)
                }
                json(ruleOut(r))
            }
            get && p.like("dvr/jobs") -> json(jobs.values.toList())
            post && p.like("dvr/jobs/new") -> json(newJob(body as Obj))
            p.like("dvr/jobs/*") || p.like("dvr/jobs/*/*") -> {
                val j = jobs[p[2]] ?: return notFound()
                when {
                    get && p.size == 3 -> return json(j)
                    delete && p.size == 3 -> {
                        jobs.remove(p[2])
                        emit("jobs.deleted", p[2])
                        return json(j)
                    }
                    put && p.size == 3 -> { j.putAll(body as Obj); j["ID"] = p[2] }
                    put && p[3] == "skip" || put && p[3] == "unskip" -> j["Skipped"] = p[3] == "skip"
                    else -> return notFound()
                }
                changed("jobs", j)
                json(j)
            }

            // files and trash
            get && p.like("dvr/files") -> json(files.values.filter { it.bool("Deleted") == (q["deleted"] == "true") })
            // the next episode of each show (movies have none)
            get && p.like("dvr/recordings/upnext") -> json(groups.values.filter { it["ID"] != "movies" && !it.bool("IgnoreInUpNext") }.mapNotNull { g ->
                liveFiles(g["ID"]).filter { !it.bool("Watched") }.minWithOrNull(compareBy(
                    { airingOf(it).long("SeasonNumber") }, { airingOf(it).long("EpisodeNumber") }, { it.long("CreatedAt") }))
            })
            put && p.like("dvr/trash/empty") -> {
                files.values.filter { it.bool("Deleted") }.forEach { files.remove(it["ID"]); emit("files.deleted", it["ID"] as String) }
                json(emptyList<Any>())
            }
            p.size >= 3 && p.take(2) == listOf("dvr", "files") -> file(m, p, files[p[2]] ?: return notFound())

            // groups and collections
            get && p.like("dvr/groups") -> json(groups.values.filter { liveFiles(it["ID"]).isNotEmpty() }.map { groupOut(it) })
            p.size >= 3 && p.take(2) == listOf("dvr", "groups") -> {
                val g = groups[p[2]]?.takeIf { liveFiles(p[2]).isNotEmpty() } ?: return notFound()
                val now = tick()
                when {
                    get && p.size == 3 -> return json(groupOut(g))
                    post && p.size == 3 -> (body as Map<String, Any?>).filterKeys { it in GROUP_OPTIONS }.let { g.putAll(it) }
                    delete && p.size == 3 -> liveFiles(p[2]).forEach { trash(it) }
                    put && p.size == 4 && p[3] in listOf("favorite", "unfavorite") -> {
                        g["Favorited"] = p[3] == "favorite"
                        g["FavoritedAt"] = now
                    }
                    put && p.size == 4 && p[3] in listOf("watch", "unwatch") -> {
                        liveFiles(p[2]).forEach { watch(it, p[3] == "watch"); changed("files", it) }
                        g["WatchedAt"] = now
                    }
                    put && p.size == 5 && p[3] == "visibility" -> g["VisibilityMode"] = p[4]
                    else -> return notFound()
                }
                groupChanged(p[2])
                json(groupOut(g))
            }
            get && p.like("dvr/collections/channels") -> json(collections)

            // guide search
            get && p.like("dvr/guide/search/groups") -> json(searchGroups { (it["Title"] as? String).orEmpty().contains(q["q"].orEmpty(), true) })
            get && p.like("dvr/guide/browse/*") -> {
                val match: (Obj) -> Boolean = when (p[3]) {
                    "new" -> { a -> "New" in a.list("Tags") }
                    "movies" -> { a -> "Movie" in a.list("Categories") }
                    "recommended" -> { _ -> true }
                    else -> return notFound()
                }
                json(searchGroups(match).take(q["limit"]?.toIntOrNull() ?: 100))
            }
            get && p.like("dvr/guide/airings/*") -> {
                val id = p[3]
                val list = allAirings().filter { it["SeriesID"] == id || it["ProgramID"] == id }
                if (list.isEmpty()) return notFound()
                json(mapOf("airings" to list.sortedBy { it.long("Time") }, "group" to searchGroups { it in list }.firstOrNull(),
                    "rules" to rules.values.filter { (it["EQ"] as? Map<*, *>)?.values?.contains(id) == true }.map { ruleOut(it) }))
            }

            // event stream
            get && p.like("dvr/events/subscribe") -> {
                val queue = LinkedBlockingQueue<ByteArray>()
                queue.offer(line(mapOf("Type" to "hello", "Version" to VERSION)))
                subscribers += queue
                NanoHTTPD.newChunkedResponse(Status.OK, "application/json", EventStream(queue))
            }

            // PIN pairing and OAuth confirm (the outside hosts, pointed here by a setting)
            post && p.like("dvr/auth/pin/fetch") -> {
                val pin = (100000 + (Math.random() * 900000).toInt()).toString()
                val token = UUID.randomUUID().toString()
                pins[token] = linkedMapOf("pin" to pin)
                json(mapOf("pin" to pin, "token" to token, "display_url" to "$baseUrl/link",
                    "qr_code_url" to "$baseUrl/link?pin=$pin", "poll_interval" to POLL_SECONDS))
            }
            post && p.like("dvr/auth/pin/verify") -> {
                val pin = pins[q["token"]]
                when {
                    pin == null -> json(mapOf("error" to "token not found"), Status.NOT_FOUND)
                    pin["approved"] != true -> json(mapOf("poll_interval" to POLL_SECONDS), Status.UNAUTHORIZED)
                    else -> {
                        pins.remove(q["token"])
                        val code = UUID.randomUUID().toString().also { codes += it }
                        json(mapOf("server" to baseUrl, "code" to code))
                    }
                }
            }
            p.like("link") -> text(if (approvePin(q["pin"].orEmpty())) "Linked.\n" else "Unknown PIN.\n")
            get && p.like("oauth/confirm/*") ->
                if (codes.remove(q["code"])) json(mapOf("success" to true)).apply { addHeader("Set-Cookie", "session=${UUID.randomUUID()}; Path=/") }
                else json(mapOf("success" to false, "error" to "invalid code"), Status.UNAUTHORIZED)
            else -> notFound()
        }
    }

    private fun file(m: NanoHTTPD.Method, p: List<String>, f: Obj): Response {
        val id = f["ID"] as String
        val action = p.getOrNull(3)
        when {
            m == NanoHTTPD.Method.GET && action == null -> return json(f)
            m == NanoHTTPD.Method.GET && (action == "stream.mpg" || action == "hls") -> return media(f["Path"])
            m == NanoHTTPD.Method.GET && action == "extras" -> return media((f["Extras"] as? List<Obj>)?.firstOrNull { it["Type"] == p.getOrNull(4) }?.get("Path"))
            action == "hls" -> return wanted(m == NanoHTTPD.Method.PUT, p)
            m == NanoHTTPD.Method.DELETE && action == null -> trash(f)
            m != NanoHTTPD.Method.PUT -> return notFound()
            action == "playback_time" -> {
                f["PlaybackTime"] = p.getOrNull(4)?.toLongOrNull() ?: return notFound()
                f["PlayedAt"] = System.currentTimeMillis()
            }
            action == "visibility" -> f["VisibilityMode"] = p.getOrElse(4) { "" }
            action == "favorite" || action == "unfavorite" -> {
                f["Favorited"] = action == "favorite"
                f["FavoritedAt"] = System.currentTimeMillis()
            }
            action == "watch" || action == "unwatch" -> watch(f, action == "watch")
            action == "undelete" -> {
                f["Deleted"] = false
                f["DeletedAt"] = 0L
                f["DeleteScheduledFor"] = null
                changed("files", f, true)
            }
            action == "permanently_delete" -> {
                files.remove(id)
                emit("files.deleted", id)
            }
            else -> return notFound()
        }
        if (action != "undelete" && action != "permanently_delete" && !f.bool("Deleted")) changed("files", f)
        groupChanged(f["GroupID"])
        return json(f)
    }

    // region state

    private fun id() = (nextId++).toString()
    private fun nowSec() = System.currentTimeMillis() / 1000
    /** Change stamps in ms, each later than the one before, so the app sees every change as newer. */
    private fun tick(): Long = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }

    private fun airing(title: String, time: Long, duration: Int, fields: Map<String, Any?>): Obj {
        val a = linkedMapOf<String, Any?>("Source" to "tms", "Time" to time, "Duration" to duration.toLong(), "Title" to title)
        a.putAll(norm(fields) as Obj)
        if (a["ProgramID"] == null) a["ProgramID"] = (if ("Movie" in a.list("Categories")) "MV" else "EP") + id()
        return a
    }

    private fun allAirings() = airings.values.flatten()
    private fun airingOf(o: Obj) = o["Airing"] as? Obj ?: linkedMapOf()
    private fun liveFiles(groupId: Any?) = files.values.filter { it["GroupID"] == groupId && !it.bool("Deleted") }

    private fun device(): Obj = linkedMapOf("DeviceID" to DEVICE, "FriendlyName" to "Virtual Channels", "IPAddress" to "",
        "TunerCount" to 2, "Channels" to channels.map { c ->
            linkedMapOf("ID" to c["ID"], "GuideNumber" to c["Number"], "GuideName" to c["Name"], "TunerCallSign" to c["CallSign"],
                "Station" to c["Station"], "Logo" to c["Image"], "HD" to flag(c, "HD"), "Favorite" to flag(c, "Favorite"),
                "Hidden" to flag(c, "Hidden"))
        })

    private fun flag(o: Obj, key: String) = if (o.bool(key)) 1 else 0

    private fun programs(): Map<String, String> = linkedMapOf<String, String>().apply {
        files.values.filter { !it.bool("Deleted") }.forEach { f -> airingOf(f)["ProgramID"]?.let { put("$it", "recorded-${f["ID"]}") } }
        jobs.values.forEach { j -> airingOf(j)["ProgramID"]?.let { put("$it", "recording-${j["ID"]}") } }
    }

    private fun newJob(fields: Obj): Obj {
        val j = linkedMapOf<String, Any?>("RuleID" to "", "Serial" to 0L, "FileID" to "", "Skipped" to false, "Failed" to false, "Error" to "")
        j.putAll(fields)
        j["ID"] = id()
        jobs[j["ID"] as String] = j
        changed("jobs", j, true)
        return j
    }

    private fun ruleOut(r: Obj): Obj = LinkedHashMap(r).apply { put("NumJobs", jobs.values.count { it["RuleID"] == r["ID"] }.toLong()) }

    /** Makes a job for each coming airing that the rule's EQ matches and that is not yet scheduled (or recorded, without Rerecord). */
    private fun schedule(r: Obj) {
        val eq = r["EQ"] as? Map<*, *>
        if (r.bool("Paused") || eq.isNullOrEmpty()) return
        val start = r.long("PaddingStart")
        val end = r.long("PaddingEnd")
        allAirings().sortedBy { it.long("Time") }.asSequence()
            .filter { a -> a.long("Time") + a.long("Duration") > nowSec() && eq.all { (k, v) -> a["$k"].let { x -> if (x is List<*>) v in x else x == v } } }
            .filter { a -> jobs.values.none { airingOf(it)["ProgramID"] == a["ProgramID"] } }
            .filter { a -> r.bool("Rerecord") || files.values.none { !it.bool("Deleted") && airingOf(it)["ProgramID"] == a["ProgramID"] } }
            .forEach { a ->
                newJob(linkedMapOf("Name" to r["Name"], "Time" to a.long("Time") - start, "Duration" to a.long("Duration") + start + end,
                    "Channels" to listOf(a["Channel"]), "Channel" to a["Channel"], "RuleID" to r["ID"], "Airing" to norm(a)))
            }
    }

    private fun unschedule(r: Obj) = jobs.values.filter { it["RuleID"] == r["ID"] }.forEach {
        jobs.remove(it["ID"])
        emit("jobs.deleted", it["ID"] as String)
    }

    private fun recordDueJobs() = jobs.values.filter { it.long("Time") + it.long("Duration") <= nowSec() }.forEach { j ->
        jobs.remove(j["ID"])
        emit("jobs.deleted", j["ID"] as String)
        if (!j.bool("Skipped")) {
            newFile(norm(airingOf(j)) as Obj, linkedMapOf("JobID" to j["ID"], "RuleID" to (j["RuleID"] as? String)?.ifEmpty { null },
                "Duration" to j.long("Duration")))
        }
    }

    private fun newGroup(name: String, fields: Map<String, Any?>): String {
        val g = linkedMapOf<String, Any?>("ID" to id(), "Name" to name, "Favorited" to false, "FavoritedAt" to 0L,
            "CreatedAt" to nowSec(), "WatchedAt" to 0L, "UpdatedAt" to tick(), "VisibilityMode" to "",
            "NewestFirst" to false, "IgnoreCommercials" to false, "IgnoreInUpNext" to false)
        g.putAll(norm(fields) as Obj)
        groups[g["ID"] as String] = g
        return g["ID"] as String
    }

    /** Movies go to the group "movies", an episode to the group of its series (or title); each is made if missing. */
    private fun groupFor(a: Obj): String {
        if ("Movie" in a.list("Categories")) return if ("movies" in groups) "movies" else newGroup("Movies", mapOf("ID" to "movies"))
        val found = groups.values.firstOrNull { a["SeriesID"] != null && it["SeriesID"] == a["SeriesID"] || it["Name"] == a["Title"] }
        return found?.get("ID") as String? ?: newGroup(a["Title"] as String,
            listOf("SeriesID", "Summary", "Image", "Categories", "Genres").associateWith { a[it] })
    }

    private fun newFile(a: Obj, fields: Obj): Obj {
        val id = id()
        val groupId = fields["GroupID"] as String? ?: groupFor(a)
        val f = linkedMapOf<String, Any?>("ID" to id, "GroupID" to groupId,
            "Path" to "${if (groupId == "movies") "Movies" else "TV/${a["Title"]}"}/${a["Title"]} $id.mpg",
            "CreatedAt" to nowSec(), "PlayedAt" to 0L, "Watched" to false, "Deleted" to false, "DeletedAt" to 0L,
            "PlaybackTime" to 0L, "Duration" to a.long("Duration"), "CommercialsVerified" to false, "CommercialsEdited" to false,
            "Processed" to true, "Favorited" to false, "FavoritedAt" to 0L, "Locked" to false, "VisibilityMode" to "",
            "Corrupted" to false, "Cancelled" to false, "Delayed" to false, "Airing" to a)
        f.putAll(fields)
        files[id] = f
        changed("files", f, true)
        groupChanged(groupId)
        return f
    }

    private fun trash(f: Obj) {
        val now = System.currentTimeMillis()
        f["Deleted"] = true
        f["DeletedAt"] = now
        f["DeleteScheduledFor"] = now + TRASH_DAYS * 86_400_000L
        f["UpdatedAt"] = tick()
        emit("files.deleted", f["ID"] as String)
    }

    private fun watch(f: Obj, watched: Boolean) {
        f["Watched"] = watched
        if (!watched) f["PlaybackTime"] = 0L
    }

    private fun groupOut(g: Obj): Obj = LinkedHashMap(g).apply {
        val live = liveFiles(g["ID"])
        put("FileID", live.map { it["ID"] })
        put("NumUnwatched", live.count { !it.bool("Watched") })
        put("RecordedAt", live.maxOfOrNull { it.long("CreatedAt") } ?: 0L)
    }

    private fun groupChanged(groupId: Any?) {
        val g = groups[groupId] ?: return
        g["UpdatedAt"] = tick()
        emit(if (liveFiles(groupId).isEmpty()) "groups.deleted" else "groups.updated", groupId as String, updatedAt = g.long("UpdatedAt"))
    }

    private fun searchGroups(match: (Obj) -> Boolean): List<Obj> =
        allAirings().filter(match).groupBy { it["SeriesID"] ?: it["ProgramID"] }.map { (id, list) ->
            val a = list.first()
            linkedMapOf("ID" to id, "Name" to a["Title"], "Summary" to a["Summary"], "SeriesID" to a["SeriesID"], "Image" to a["Image"])
        }

    // endregion

    // region events

    private fun changed(kind: String, o: Obj, created: Boolean = false) {
        o["UpdatedAt"] = tick()
        emit("$kind.${if (created) "created" else "updated"}", o["ID"] as String, updatedAt = o.long("UpdatedAt"))
    }

    private fun emit(type: String, name: String, value: String? = null, updatedAt: Long = 0) =
        line(mapOf("Type" to type, "Name" to name, "Value" to value, "UpdatedAt" to updatedAt)).let { l -> subscribers.forEach { it.offer(l) } }

    /** Sends programs.set for each program whose job or file changed since the last request. */
    private fun commit() {
        val now = programs()
        (now.keys + lastPrograms.keys).filter { now[it] != lastPrograms[it] }.forEach { emit("programs.set", it, now[it] ?: "") }
        lastPrograms = now
    }

    private fun line(event: Map<String, Any?>) = (moshi.toJson(event) + "\n").toByteArray()

    /** One subscriber's stream: blocks until the next event line; ends on [END]. */
    private inner class EventStream(private val queue: LinkedBlockingQueue<ByteArray>) : InputStream() {
        private var buf = ByteArray(0)
        private var pos = 0

        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (pos >= buf.size) {
                buf = queue.take()
                pos = 0
                if (buf.isEmpty()) return -1
            }
            val n = minOf(len, buf.size - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n
            return n
        }

        override fun close() {
            subscribers.remove(queue)
        }
    }

    // endregion

    /** PUT on a stream's hls URL asks for it, DELETE finishes it: [streams] lists those asked for, by path. */
    private fun wanted(put: Boolean, p: List<String>): Response {
        val path = "/" + p.joinToString("/")
        if (put) wantedStreams += path else wantedStreams -= path
        return json(emptyMap<String, Any>())
    }

    /** A media file on this machine, served whole. */
    private fun media(path: Any?): Response {
        val media = (path as? String)?.let(::File)?.takeIf { it.isFile } ?: return notFound()
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "video/mp2t", FileInputStream(media), media.length())
    }

    private fun json(value: Any?, status: Status = Status.OK): Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", moshi.toJson(value))

    private fun text(body: String, status: Status = Status.OK): Response =
        NanoHTTPD.newFixedLengthResponse(status, "text/plain; charset=utf-8", body)

    private fun notFound() = text("Not Found", Status.NOT_FOUND)

    private fun List<String>.like(pattern: String) =
        pattern.split('/').let { want -> want.size == size && want.indices.all { want[it] == "*" || want[it] == this[it] } }

    private fun Obj.long(key: String) = (this[key] as? Number)?.toLong() ?: 0L
    private fun Obj.bool(key: String) = this[key] == true
    private fun Obj.list(key: String) = this[key] as? List<*> ?: emptyList<Any?>()

    /** Request JSON as mutable maps and lists, whole numbers as Long. */
    private fun norm(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> "$k" to norm(x) }
        is List<*> -> v.mapTo(ArrayList()) { norm(it) }
        is Double -> if (v % 1.0 == 0.0 && Math.abs(v) < 9e15) v.toLong() else v
        else -> v
    }

    companion object {
        /** The DNS-SD type DvrDiscovery browses, in JmDNS's form. */
        const val SERVICE_TYPE = "_channels_dvr._tcp.local."
        const val DEVICE = "VIRTUAL"
        private const val VERSION = "stand-in-1"
        private const val USER = "stand-in"
        private const val TRASH_DAYS = 30
        private const val POLL_SECONDS = 2
        private val END = ByteArray(0)
        private val GROUP_OPTIONS = setOf("NewestFirst", "IgnoreCommercials", "IgnoreInUpNext")
    }
}
