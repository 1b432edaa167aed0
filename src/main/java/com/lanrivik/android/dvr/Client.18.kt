package com.lanrivik.android.dvr

import android.net.Uri
import android.os.ConditionVariable
import android.os.Handler
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.ChannelAudience
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.RecordingList
import com.lanrivik.android.util.apiRequest
import com.lanrivik.android.util.getAndroidId
import com.lanrivik.android.util.getDeviceName
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.android.util.isAuthRequired
import com.lanrivik.android.util.isEventPipeDisabled
import com.lanrivik.android.util.log
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.nowMillis
import com.squareup.moshi.Moshi
import io.jsonwebtoken.JwtException
import io.jsonwebtoken.JwtParser
import io.jsonwebtoken.Jwts
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class Client(url: String) {
    private val tag = "DVRClient"

    var status: Status? = null
    var info: Info? = null
    var clientRegistration: ClientRegistration? = null
    var auth: Auth? = null
    var isAuthValid = false; private set

    var lastGuideRequest: Long = 0L
    private var pipeActive = false
    var eventResponse: Response? = null
    var eventStream: InputStream? = null
    var pipeJob: Thread? = null
    var retryDelaySeconds: Int = 0

    var guideEntries: Array<GuideEntry> = arrayOf()
    var rules: MutableMap<String, Rule> = mutableMapOf()
    var jobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap(mapOf())
    var recordings: ConcurrentHashMap<String, Recording> = ConcurrentHashMap()
    var deletedRecordings: MutableMap<String, Recording> = mutableMapOf()
    var groups: MutableMap<String, Group> = mutableMapOf()
    var upNextRecordings: Array<Recording> = arrayOf()
    var programs: MutableMap<String, String> = mutableMapOf()
    var channelCollections: MutableMap<String, ChannelCollection> = mutableMapOf()

    var baseUrl: String = url; private set

    init {
        // The empty callback is non-null, so refresh takes the callback branch and not the
        // callback == null branch.
        refresh(true, ChannelsApp.instance.shouldLoadGuide) { }
    }

    companion object {
        /**
         * Shared by every Client for the event pipe. A read timeout of 0 means none, so an idle
         * subscription is never cut off. Connect failures are not retried by OkHttp and go
         * straight to scheduleReconnect.
         */
        val httpClient: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.DAYS)
                .retryOnConnectionFailure(false)
                .build()
    }

    val recordingList: List<Recording>
        get() = recordings.values.filterNot { it.isMovie }

    val movieRecordings: List<Recording>?
        get() = groups["movies"]?.recordings

    val nonKidsGroups: List<Group>
        get() = groups.values.filterNot { it.isKidsMode }

    fun findRecording(id: String?): Recording? = recordings[id]

    val hasFavoritesCollection: Boolean
        get() = AppSettings.serverChannelCollections
                .mapNotNull { channelCollections[it] }
                .any { it.name == "Favorites" }

    val hasKidsContent: Boolean
        get() = hasModeGroups(ChannelAudience.KIDS) || hasModeRecordings(ChannelAudience.KIDS)

    val isDvrEnabled: Boolean
        get() = status?.features?.isDvr() == true

    val isSubscriptionLocked: Boolean
        get() = auth?.subscription?.status == "locked"

    /**
     * Remote is decided by a substring of baseUrl alone.
     */
    val isRemoteServer: Boolean
        get() = baseUrl.contains("channelsdvr.net")

    /**
     * A local server streaming at bitrate 0 with no forced transcode is not used for DVR
     * streaming. A remote server always is, as long as DVR is enabled.
     */
    fun canUseDvrStreaming(): Boolean {
        if (isDvrEnabled) {
            if (!isRemoteServer && AppSettings.streamingBitrate == 0 && !AppSettings.forceTranscode) {
                return false
            }
            return true
        }
        return false
    }

    fun isPlayable(device: Device): Boolean {
        // A remote server can play only virtual devices.
        if (isRemoteServer && !device.isVirtual) {
            return false
        }
        return canUseDvrStreaming()
    }

    /**
     * Defaults to 1 day when info, trash or days is missing or not a number.
     */
    fun trashKeepDays(): Int {
        var days = 1
        try {
            val value = info?.trash?.days
            if (value != null) {
                days = value.toInt()
            }
        } catch (e: NumberFormatException) {
        }
        return days
    }

    fun hasServerSideSetting(key: String): Boolean {
        return (clientRegistration?.settings?.global?.containsKey(key) == true) ||
                (clientRegistration?.settings?.client?.containsKey(key) == true)
    }

    /**
     * When DVR is not local, mode is ignored, and the answer is only whether the "movies" group
     * has recordings.
     */
    fun hasModeGroups(mode: ChannelAudience): Boolean {
        if (!AppSettings.isDvrLocal) {
            val movies = movieRecordings
            return if (movies != null) movies.isNotEmpty() else false
        }
        return getGroupsForMode(mode).entries.isNotEmpty()
    }

    /**
     * When DVR is not local, mode is ignored, and the answer is whether any group is not in kids
     * mode.
     */
    fun hasModeRecordings(mode: ChannelAudience): Boolean =
            if (AppSettings.isDvrLocal) getRecordingsForMode(mode).entries.isNotEmpty() else nonKidsGroups.isNotEmpty()

    fun getRecordingsForMode(mode: ChannelAudience): RecordingList {
        val filter = if (mode == ChannelAudience.KIDS) DataFilter.kidsFilter else DataFilter.mainFilter
        return RecordingList(filters = listOf(filter))
    }

    fun getGroupsForMode(mode: ChannelAudience): MovieList {
        val filter = if (mode == ChannelAudience.KIDS) DataFilter.kidsFilter else DataFilter.mainFilter
        return MovieList(filters = listOf(filter))
    }

    /**
     * Case-insensitive substring match. Movies are searched only among recordings, not groups, and
     * the callback runs on the calling thread.
     */
    fun searchLocal(query: String, callback: (List<Group>, List<Recording>) -> Unit) {
        val lowerQuery = query.toLowerCase()
        val matchedGroups = groups.values.filter { it.name.toLowerCase().contains(lowerQuery) }
        val matchedMovies = recordings.values.filter {
            it.isMovie && it.airing.title.toLowerCase().contains(lowerQuery)
        }
        callback(matchedGroups, matchedMovies)
    }

    // region HLS URLs

    fun getHlsUrl(recording: Recording): String = baseUrl + "/dvr/files/${recording.recordingId}/hls" + streamLinks

    fun getStreamUrl(recording: Recording): String = baseUrl + "/dvr/files/${recording.recordingId}/stream.mpg"

    fun getChannelStreamUrl(channel: Channel): String {
        // "ANY" is used when the channel has no device.
        val deviceId = channel.device?.deviceId ?: "ANY"
        val channelNumber = channel.guideNumber
        // A remote server or a set bitrate streams HLS; otherwise the raw stream.mpg is used.
        val directStream = isRemoteServer || AppSettings.streamingBitrate != 0
        return if (directStream) {
            baseUrl + "/devices/$deviceId/channels/$channelNumber/hls" + streamLinks
        } else {
            baseUrl + "/devices/$deviceId/channels/$channelNumber/stream.mpg"
        }
    }

    val streamLinks: String
        get() {
            // Starts with '&' because the query below already opens with '?'. Only remote servers
            // get the session.
            val session = if (isRemoteServer) "&session=$sessionCookie" else ""
            // Bitrate 0 copies the source as is. Bitrate 4000 gives "?level=40&bitrate=4000".
            return if (AppSettings.streamingBitrate == 0) {
                "?codec=copy&format=copy$session"
            } else {
                "?level=40&bitrate=${AppSettings.streamingBitrate}$session"
            }
        }

    val sessionCookie: String?
        get() {
            val cookies = ChannelsApp.cookieManager.cookieStore.get(URI(baseUrl))
            return cookies.find { it.name == "session" }?.value
        }

    // endregion

    // region Initialization

    fun refresh(withUpNext: Boolean = false, withGuide: Boolean = true, callback: (() -> Unit)? = null) {
        // Status comes first because isDvrEnabled reads it. When DVR is not enabled, none of the
        // other fetches run.
        fetchStatus {
            if (!isDvrEnabled) {
                callback?.invoke()
                if (callback == null) {
                    d.b.a.a.e.d(DvrClientChangedEvent(true))
                }
                return@fetchStatus
            }

            // Each enter below is matched by exactly one leave in the callback of the request it
            // covers. The callback or the null-callback branch runs from whenIdle.
            val gate = BusyGate()
            gate.enter()
            registerClient { gate.leave() }
            gate.enter()
            fetchDevices {
                if (withGuide) {
                    // The guide refresh is started but not awaited; leave follows straight after
                    // it. The device list itself is ignored.
                    GuideProvider.refresh { }
                }
                gate.leave()
            }
            gate.enter()
            fetchDvrInfo { gate.leave() }
            gate.enter()
            fetchJobs { gate.leave() }
            gate.enter()
            fetchFiles {
                // With withUpNext, this slot is held until Up Next has loaded too, after the
                // files.
                if (withUpNext) {
                    fetchUpNext { gate.leave() }
                } else {
                    gate.leave()
                }
            }
            gate.enter()
            fetchDeletedRecordings { gate.leave() }
            gate.enter()
            fetchRules { gate.leave() }
            gate.enter()
            fetchGroups { gate.leave() }
            gate.enter()
            fetchPrograms { gate.leave() }
            gate.enter()
            fetchChannelCollections { gate.leave() }
            gate.whenIdle {
                callback?.invoke()
                if (callback == null) {
                    d.b.a.a.e.d(DvrClientChangedEvent(true))
                }
            }
        }
    }

    fun updateAuthValidity() {
        // When auth is not required, the result is always valid.
        var valid = true
        if (isAuthRequired()) {
            // With auth required, a missing or empty token is invalid without parsing.
            if (auth?.token.isNullOrEmpty()) {
                isAuthValid = false
                return
            }
        }
        if (isAuthRequired()) {
            try {
                // A bad signature, an expired token or a malformed token throws JwtException, and
                // the token is marked invalid.
                val parser: JwtParser = Jwts.parser().setSigningKey(jwtSigningKey)
                val generatedAt = parser.parseClaimsJws(auth?.token).body["generated_at"] as Int
                // tokens generated more than eight days ago are no longer trusted
                if (generatedAt + 691200 <= nowMillis() / 1000) {
                    valid = false
                }
            } catch (e: JwtException) {
                logError(tag, "jwt error", e)
                valid = false
            }
        }
        isAuthValid = valid
    }

    // endregion

    // region Requests

    fun fetchAuth(callback: () -> Unit) {
        val endpoint = "/auth"
        val url = baseUrl + endpoint

        apiRequest<Auth>(url = url) { result, _ ->
            auth = result
            updateAuthValidity()
            callback()
        }
    }

    fun registerClient(callback: () -> Unit) {
        val params = mapOf(
            "machine_id" to getAndroidId(),
            "hostname" to getDeviceName()
        )
        val endpoint = "/dvr/clients/register"
        val url = baseUrl + endpoint

        apiRequest<ClientRegistration>(method = 1, url = url, body = params) { result, _ ->
            clientRegistration = result
            // Client settings are applied after global ones, so a key set in both ends with the
            // client value.
            result?.settings?.global?.forEach { (key, value) -> applySetting(key, value) }
            result?.settings?.client?.forEach { (key, value) -> applySetting(key, value) }
            // Runs after clientRegistration is stored, since it reads the settings from it.
            applyDefaultChannelCollections()
            callback()
        }
    }

    fun fetchStatus(callback: () -> Unit) {
        val endpoint = "/status"
        val url = baseUrl + endpoint

        apiRequest<Status>(url = url) { result, _ ->
            status = result
            callback()
        }
    }

    fun fetchDvrInfo(callback: () -> Unit) {
        val endpoint = "/dvr"
        val url = baseUrl + endpoint

        apiRequest<Info>(url = url) { result, _ ->
            info = result
            callback()
        }
    }

    fun fetchGuide(start: Long = 0, duration: Long = defaultGuideDuration, callback: (() -> Unit)?) {
        val now = getNowMillis(true)
        // lastGuideRequest is the end, in ms, of the guide window already requested. start 0, or
        // the first call, restarts the window at now. A start earlier than that end is dropped
        // with no callback.
        if (start == 0L || lastGuideRequest == 0L) {
            lastGuideRequest = now
        } else if (start < lastGuideRequest) {
            return
        }

        val from = lastGuideRequest / 1000
        // Moved forward before the response arrives, so back-to-back calls ask for consecutive
        // windows. With duration 14400, from = now/1000 and the end moves 14,400,000 ms on.
        lastGuideRequest += duration * 1000

        val endpoint = "/devices/ANY/guide?time=$from&duration=$duration"
        val url = baseUrl + endpoint

        apiRequest<Array<GuideEntry>>(url = url, timeout = 120.0) { result, _ ->
            if (result != null) {
                // start 0 replaces the list and a later page is appended. A failed request keeps
                // the old entries.
                guideEntries = if (start == 0L) result else guideEntries + result
            }
            callback?.invoke()
        }
    }

    fun refreshDefault(callback: (() -> Unit)?) {
        fetchGuide(callback = callback)
    }

    fun fetchPrograms(callback: (() -> Unit)?) {
        val endpoint = "/dvr/programs"
        val url = baseUrl + endpoint

        apiRequest<Map<String, String>>(url = url) { result, _ ->
            if (result != null) {
                programs = result.toMutableMap()
            }
            callback?.invoke()
        }
    }

    fun fetchRules(callback: (() -> Unit)?) {
        val endpoint = "/dvr/rules"
        val url = baseUrl + endpoint

        apiRequest<Array<Rule>>(url = url) { result, _ ->
            if (result != null) {
                // The whole map is replaced; duplicate ruleIds keep the last one. A failed request
                // keeps the old rules.
                rules = result.associateBy { it.ruleId }.toMutableMap()
            }
            callback?.invoke()
        }
    }

    fun fetchRule(id: String, callback: () -> Unit) {
        val endpoint = "/dvr/rules/$id"
        val url = baseUrl + endpoint

        apiRequest<Rule>(url = url) { result, _ ->
            if (result != null) {
                rules[id] = result
            }
            callback()
        }
    }

    fun fetchJobs(callback: (() -> Unit)?) {
        val endpoint = "/dvr/jobs"
        val url = baseUrl + endpoint

        apiRequest<Array<Job>>(url = url) { result, _ ->
            if (result != null) {
                // Replaced with a new concurrent map, so readers holding the old map are not
                // disturbed. A failed request keeps the old jobs.
                jobs = ConcurrentHashMap(result.associateBy { it.jobId })
            }
            callback?.invoke()
        }
    }

    fun fetchJob(id: String, callback: () -> Unit) {
        val endpoint = "/dvr/jobs/$id"
        val url = baseUrl + endpoint

        apiRequest<Job>(url = url) { result, _ ->
            if (result != null) {
                jobs[id] = result
            }
            callback()
        }
    }

    fun fetchDeletedRecordings(callback: (() -> Unit)?) {
        val endpoint = "/dvr/files?deleted=true&raw=false"
        val url = baseUrl + endpoint

        apiRequest<Array<Recording>>(url = url) { result, _ ->
            if (result != null) {
                deletedRecordings = result.associateBy { it.recordingId }.toMutableMap()
            }
            callback?.invoke()
        }
    }

    fun fetchUpNext(callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/recordings/upnext"
        val url = baseUrl + endpoint

        apiRequest<Array<Recording>>(url = url) { result, _ ->
            if (result != null) {
                upNextRecordings = result
            }
            callback?.invoke()
        }
    }

    fun fetchVirtualDevice(callback: (device: Device?) -> Unit) {
        val endpoint = "/devices/VIRTUAL"
        val url = baseUrl + endpoint

        apiRequest<Device>(url = url) { result, _ -> callback(result) }
    }

    fun fetchSearchGroupInfo(id: String, callback: (data: SearchGroupInfo?) -> Unit) {
        val endpoint = "/dvr/guide/airings/$id"
        val url = baseUrl + endpoint

        apiRequest<SearchGroupInfo>(url = url) { result, _ -> callback(result) }
    }

    fun searchGroups(query: String, callback: (data: Array<SearchGroup>?) -> Unit) {
        val endpoint = "/dvr/guide/search/groups"
        val params = mapOf("q" to query)
        val url = baseUrl + endpoint

        apiRequest<Array<SearchGroup>>(url = url, params = params) { result, _ -> callback(result) }
    }

    fun fetchBrowseGroups(
        limit: Int = 100,
        callback: (List<SearchGroup>, List<SearchGroup>, List<SearchGroup>) -> Unit
    ) {
        // The two categories are requested one after the other, not at the same time.
        browse("new") { new ->
            browse("recommended") { recommended ->
                callback(new, recommended, emptyList())
            }
        }
    }

    fun browse(category: String, limit: Int = 100, callback: (List<SearchGroup>) -> Unit) {
        val endpoint = "/dvr/guide/browse/$category"
        val params = mapOf("limit" to limit.toString())
        val url = baseUrl + endpoint

        apiRequest<Array<SearchGroup>>(url = url, params = params) { result, _ ->
            callback(result?.toList() ?: emptyList())
        }
    }

    fun fetchGroups(callback: (() -> Unit)?) {
        val endpoint = "/dvr/groups"
        val url = baseUrl + endpoint

        apiRequest<Array<Group>>(url = url) { result, _ ->
            if (result != null) {
                groups = result.associateBy { it.id }.toMutableMap()
            }
            callback?.invoke()
        }
    }

    fun fetchGroupById(id: String, callback: (() -> Unit)?) {
        val endpoint = "/dvr/groups/${Uri.encode(id)}"
        val url = baseUrl + endpoint

        apiRequest<Group>(url = url) { result, _ ->
            if (result != null) {
                groups[id] = result
            }
            callback?.invoke()
        }
    }

    fun fetchChannelCollections(callback: () -> Unit) {
        val endpoint = "/dvr/collections/channels"
        val url = baseUrl + endpoint

        apiRequest<Array<ChannelCollection>>(url = url) { result, _ ->
            if (result != null) {
                channelCollections = result.associateBy { it.id }.toMutableMap()
            }
            callback()
        }
    }

    fun fetchDevices(callback: (devices: Array<Device>?) -> Unit) {
        val endpoint = "/devices"
        val url = baseUrl + endpoint

        apiRequest<Array<Device>>(url = url) { result, _ -> callback(result) }
    }

    fun fetchStreamUrl(url: String) {
        // Removes baseUrl and the current streamLinks and rebuilds the URL on the current baseUrl.
        // If bitrate or session changed since the URL was built, the old query stays in the path.
        val path = url.replace(baseUrl, "").replace(streamLinks, "")
        val fetchUrl = baseUrl + path

        apiRequest<Any>(method = 3, url = fetchUrl) { _, _ -> }
    }

    fun fetchUrl(url: String) {
        val path = url.replace(baseUrl, "").replace(streamLinks, "")
        val fetchUrl = baseUrl + path

        apiRequest<Any>(method = 2, url = fetchUrl) { _, _ -> }
    }

    fun fetchDiagnostics(callback: ((text: String?, exception: Throwable?) -> Unit)? = null) {
        val endpoint = "/diagnostics"
        val url = baseUrl + endpoint

        apiRequest<String>(method = 1, url = url) { text, exception -> callback?.invoke(text, exception) }
    }

    fun fetchFiles(callback: (() -> Unit)?) {
        val endpoint = "/dvr/files?raw=false"
        val url = baseUrl + endpoint

        apiRequest<Array<Recording>>(url = url, timeout = 90.0) { result, _ ->
            if (result != null) {
                // Replaced wholesale; a failed request keeps the old recordings.
                recordings = ConcurrentHashMap(result.associateBy { it.recordingId })
            }
            callback?.invoke()
        }
    }

    fun fetchRecording(id: String, callback: () -> Unit) {
        val endpoint = "/dvr/files/$id?raw=false"
        val url = baseUrl + endpoint

        apiRequest<Recording>(url = url) { result, _ ->
            if (result != null) {
                recordings[id] = result
            }
            callback()
        }
    }

    // endregion

    // region Rules

    fun updateRule(rule: Rule, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/rules/${rule.ruleId}"
        val url = baseUrl + endpoint

        // Reloads the whole rule list afterwards instead of patching the one entry.
        apiRequest<Any>(method = 2, url = url, body = rule) { _, _ -> fetchRules(callback) }
    }

    fun setRulePaused(rule: Rule, paused: Boolean, callback: (() -> Unit)?) {
        val endpoint = "/dvr/rules/${rule.ruleId}/${if (paused) "pause" else "resume"}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ ->
            fetchRule(rule.ruleId) { callback?.invoke() }
        }
    }

    fun updateRulePriorities(ruleIDs: List<String>, callback: (() -> Unit)?) {
        // distinct keeps the first place of each id, and the index becomes its priority.
        // ["a","b","a","c"] gives {a=0, b=1, c=2}.
        val dict = ruleIDs.distinct().mapIndexed { index, id -> id to index }.toMap()

        val endpoint = "/dvr/rules/priority"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 1, url = url, body = dict) { _, _ -> fetchRules(callback) }
    }

    // endregion

    // region Event Pipe

    @Synchronized
    fun startEventPipe() {
        if (isEventPipeDisabled()) return
        // Only one pipe thread at a time. The thread sets pipeJob back to null as its last step,
        // which lets a later call start a new one.
        if (pipeJob != null) return

        val mainHandler: Handler = DvrDiscovery.handler
        // scheduleReconnect checks this flag, and stopEventPipe clears it, so a pipe that was
        // stopped on purpose is not reopened.
        pipeActive = true

        // Runs the whole subscription on its own thread: connect, read events line by line until
        // the stream ends or fails, then release everything. Each step blocks, so none of it may
        // run on the handler thread.
        pipeJob = thread(start = true, isDaemon = false, name = "dvr-jsonpipe") {
            try {
                var endpoint = "/dvr/events/subscribe"
                if (isRemoteServer) {
                    endpoint += "?session=${sessionCookie}"
                }
                val url = baseUrl + endpoint

                // The client identifier header is empty when the client has not registered.
                eventResponse = httpClient.newCall(Request.Builder()
                        .url(url)
                        .addHeader("X-Channels-Client-Identifier", clientRegistration?.cid ?: "")
                        .build())
                        .execute()
            } catch (e1: NoRouteToHostException) {
                log(tag, "jsonpipe failed: $e1")
            } catch (e1: SocketTimeoutException) {
                log(tag, "jsonpipe failed: $e1")
            } catch (e2: IOException) {
                log(tag, "jsonpipe failed: $e2")
            }

            // eventResponse is still null when the call threw. A non-2xx response also counts as a
            // failed connect, and both go into the backoff.
            val response = eventResponse
            if (response == null || !response.isSuccessful) {
                scheduleReconnect(mainHandler)
            } else {
                // A good connect resets the backoff, so the next failure waits 1 s again instead
                // of the last delay doubled.
                retryDelaySeconds = 0
                eventStream = eventResponse!!.body!!.byteStream()
                val reader = eventStream!!.bufferedReader()

                val adapter = Moshi.Builder().build().adapter(Event::class.java)

                try {
                    var line: String?
                    while (true) {
                        line = reader.readLine()
                        // A clean end of stream leaves the loop without calling scheduleReconnect.
                        // Only the IOException path below does.
                        if (line == null) break

                        // A line that parses to null or has no type is skipped, and reading goes
                        // on.
                        val event = adapter.fromJson(line) ?: continue
                        val type = event.type ?: continue

                        handleEvent(type, event)
                    }
                } catch (e: IOException) {
                    // stopEventPipe closing the stream also lands here. scheduleReconnect then
                    // returns at once because pipeActive is false.
                    scheduleReconnect(mainHandler)
                }
                eventStream?.close()
                eventStream = null
            }

            // Reached on every path, failed connect or ended stream. pipeJob is cleared last,
            // after the response is released.
            eventResponse?.close()
            eventResponse = null
            pipeJob = null
        }
    }

    /**
     * Runs on the pipe thread. The sleeps and the waits of up to 2 s in the branches below hold up
     * reading of every later event.
     */
    private fun handleEvent(type: String, event: Event) {
        when (type) {
            "hello" -> {
                log(tag, "jsonpipe connected: ${event.version}")
            }
            "programs.set" -> {
                val uuid = event.name ?: return
                val value = event.value
                if (value.isNullOrEmpty()) {
                    programs.remove(uuid)
                } else {
                    programs[uuid] = value
                }

                d.b.a.a.e.d(ProgramUpdate(uuid))
            }
            "rules.updated", "rules.created" -> {
                Thread.sleep(500)
                val uuid = event.name ?: return
                val rule = rules[uuid]
                // The fetch is skipped when the cached copy is as new as the event or newer; equal
                // timestamps skip too.
                if (rule != null && rule.updatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchRule(uuid) { condition.open() }
                // Waits at most 2000 ms for the fetch. On timeout the notification below still
                // goes out, with whatever the map holds then.
                condition.block(2000)

                d.b.a.a.e.d(RuleUpdated(uuid))
            }
            "rules.deleted" -> {
                val uuid = event.name ?: return
                rules.remove(uuid)

                d.b.a.a.e.d(RuleUpdated(uuid, true))
            }
            "jobs.created", "jobs.updated" -> {
                val uuid = event.name ?: return
                val job = jobs[uuid]
                if (job != null && job.updatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchJob(uuid) { condition.open() }
                condition.block(2000)

                d.b.a.a.e.d(JobUpdated(uuid))
            }
            "jobs.deleted" -> {
                val uuid = event.name ?: return
                jobs.remove(uuid)

                d.b.a.a.e.d(JobUpdated(uuid, true))
            }
            "devices.created", "devices.updated" -> {
                // Only the virtual device is refetched; the result is discarded.
                if (event.name == "VIRTUAL") {
                    fetchVirtualDevice { }
                }
            }
            "devices.deleted" -> {
                // Removes the "VIRTUAL" device whatever the event name is.
                HdhrDiscovery.devices.remove("VIRTUAL")
                d.b.a.a.e.d(DvrChannelChangedEvent(true))
            }
            "guide.updated" -> {
                if (event.name == "X-VIRTUAL") {
                    GuideProvider.refresh { }
                }
            }
            "groups.updated" -> {
                val groupId = event.name ?: return
                val group = groups[groupId]
                if (group != null && group.updatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchGroupById(groupId) { condition.open() }
                condition.block(2000)

                // Checked after the wait, so it reflects the map once the fetch has stored the
                // group or timed out.
                val created = !groups.containsKey(groupId)
                d.b.a.a.e.d(GroupUpdatedEvent(groupId, created))
            }
            "groups.deleted" -> {
                val groupId = event.name ?: return
                groups.remove(groupId)

                d.b.a.a.e.d(GroupUpdatedEvent(groupId, true))
            }
            "files.created", "files.updated" -> {
                Thread.sleep(500)
                val uuid = event.name ?: return
                val recording = recordings[uuid]
                // Taken before the fetch, because fetchRecording stores the id in recordings.
                val created = recording == null
                if (recording != null && recording.updatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchRecording(uuid) {
                    // Runs inside the fetch callback, before the waiting pipe thread is released.
                    refreshUpNextIfNeeded(uuid)
                    condition.open()
                }
                condition.block(2000)

                d.b.a.a.e.d(RecordingUpdated(uuid, false, created))
            }
            "files.deleted" -> {
                val recordingId = event.name ?: return
                recordings.remove(recordingId)

                d.b.a.a.e.d(RecordingUpdated(recordingId, true))

                // deleted = true refreshes Up Next whenever the id is in it, watched or not.
                refreshUpNextIfNeeded(recordingId, true)
            }
            "settings.updated" -> {
                val condition = ConditionVariable()
                registerClient { condition.open() }
                condition.block(2000)
            }
            "collections.created", "collections.updated", "collections.deleted" -> {
                // Only collections under "channels/" cause a refetch, and it reloads the whole
                // list.
                if (event.name?.startsWith("channels/") == true) {
                    fetchChannelCollections { }
                }
            }
        }
    }

    fun scheduleReconnect(handler: Handler) {
        if (!pipeActive) return

        // The delay doubles from 1 s while it is below 480: 1, 2, 4, …, 256, 512. After that it
        // stays at 512 s, because 512 is not below 480.
        if (retryDelaySeconds == 0) {
            retryDelaySeconds = 1
        } else if (retryDelaySeconds < 480) {
            retryDelaySeconds = retryDelaySeconds * 2
        }
        log(tag, "jsonpipe retrying in $retryDelaySeconds")
        // startEventPipe returns without action while pipeJob is still set. The pipe thread clears
        // pipeJob only after this call returns and the thread finishes.
        handler.postDelayed({
            startEventPipe()
        }, retryDelaySeconds * 1000L)
    }

    @Synchronized
    fun stopEventPipe() {
        // Does nothing when no pipe thread is running.
        if (pipeJob == null) return

        pipeActive = false
        // closing the stream unblocks the reader on the pipe thread
        thread {
            eventStream?.close()
            eventResponse?.close()
        }.join()
    }

    private fun refreshUpNextIfNeeded(id: String, deleted: Boolean = false) {
        // Without deleted, only an entry the cached Up Next list already marks as watched triggers
        // a refetch.
        val match = upNextRecordings.firstOrNull { it.recordingId == id && (it.isWatched || deleted) }
        if (match != null) {
            log(tag, "refreshing Up Next after #$id was watched/deleted")
            fetchUpNext()
        }
    }

    // endregion

    // region Playback

    fun setRecordingPlaybackTime(recording: Recording, playbackTime: Int) {
        val endpoint = "/dvr/files/${recording.recordingId}/playback_time/$playbackTime?raw=false"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url, log = false) { _, _ -> }
    }

    fun setRecordingVisibility(recording: Recording, mode: ChannelAudience, callback: (() -> Unit)?) {
        val endpoint = "/dvr/files/${recording.recordingId}/visibility/${mode.value}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> callback?.invoke() }
    }

    fun setRecordingFavorite(recording: Recording, favorite: Boolean, callback: (() -> Unit)?) {
        val endpoint = "/dvr/files/${recording.recordingId}/${if (favorite) "favorite" else "unfavorite"}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> callback?.invoke() }
    }

    fun setRecordingWatched(recording: Recording, watched: Boolean, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/files/${recording.recordingId}/${if (watched) "watch" else "unwatch"}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> callback?.invoke() }
    }

    fun setGroupFavorite(group: Group, favorite: Boolean, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/groups/${group.encodedId}/${if (favorite) "favorite" else "unfavorite"}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> callback?.invoke() }
    }

    fun setGroupWatched(group: Group, watched: Boolean, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/groups/${group.encodedId}/${if (watched) "watch" else "unwatch"}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> callback?.invoke() }
    }

    fun setGroupVisibility(group: Group, mode: ChannelAudience, callback: (() -> Unit)?) {
        val endpoint = "/dvr/groups/${group.encodedId}/visibility/${mode.value}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> callback?.invoke() }
    }

    fun updateGroup(group: Group, options: Map<String, Boolean>, callback: (() -> Unit)?) {
        val endpoint = "/dvr/groups/${group.encodedId}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 1, url = url, body = options) { _, _ -> callback?.invoke() }
    }

    // endregion

    // region Rules and Jobs

    fun createJob(job: Job, callback: ((job: Job?) -> Unit)? = null) {
        val endpoint = "/dvr/jobs/new"
        val url = baseUrl + endpoint

        apiRequest<Job>(method = 1, url = url, body = job) { result, _ ->
            if (result != null) {
                jobs[result.jobId] = result
            }
            callback?.invoke(result)
        }
    }

    fun createRule(rule: Rule, callback: ((rule: Rule?) -> Unit)? = null) {
        val endpoint = "/dvr/rules/new"
        val url = baseUrl + endpoint

        apiRequest<Rule>(method = 1, url = url, body = rule) { result, _ ->
            if (result != null) {
                rules[result.ruleId] = result
            }
            callback?.invoke(result)
        }
    }

    fun deleteGroup(group: Group, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/groups/${group.encodedId}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 3, url = url) { _, _ ->
            groups.values.remove(group)
            callback?.invoke()
        }
    }

    fun deleteJob(job: Job, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/jobs/${job.jobId}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 3, url = url) { _, _ ->
            jobs.remove(job.jobId)
            callback?.invoke()
        }
    }

    fun deleteRule(rule: Rule, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/rules/${rule.ruleId}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 3, url = url) { _, _ -> fetchRules(callback) }
    }

    fun deleteRecording(recording: Recording, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/files/${recording.recordingId}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 3, url = url) { _, _ ->
            recordings.remove(recording.recordingId)
            callback?.invoke()
        }
    }

    fun permanentlyDeleteRecording(recording: Recording, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/files/${recording.recordingId}/permanently_delete"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ ->
            deletedRecordings.remove(recording.recordingId)
            callback?.invoke()
        }
    }

    fun undeleteRecording(recording: Recording, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/files/${recording.recordingId}/undelete"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> fetchDeletedRecordings(callback) }
    }

    fun setJobSkipped(job: Job, skip: Boolean, callback: (() -> Unit)?) {
        val endpoint = "/dvr/jobs/${job.jobId}/${if (skip) "skip" else "unskip"}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> fetchJobs(callback) }
    }

    fun updateJob(job: Job, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/jobs/${job.jobId}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url, body = job) { _, _ -> fetchJobs(callback) }
    }

    fun emptyTrash(callback: (() -> Unit)?) {
        val endpoint = "/dvr/trash/empty"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> fetchDeletedRecordings(callback) }
    }

    // endregion

    // region Settings

    fun applyKidsMode() {
        // Only groups not already in kids mode whose isKids is set are switched.
        nonKidsGroups
                .filter { it.isKids }
                .forEach { it.applyMode(ChannelAudience.KIDS) }

        // Stops here when there is no "movies" group.
        val kidsList = movieRecordings?.filter { it.isChildren } ?: return
        for (recording in kidsList) {
            recording.applyMode(ChannelAudience.KIDS)
        }
    }

    private fun applyDefaultChannelCollections() {
        // With no such setting in either scope, the locally chosen collections are cleared.
        if (!hasServerSideSetting("serverside.channelcollections")) {
            AppSettings.serverChannelCollections = listOf()
        }
    }

    private fun applySetting(key: String, value: String) {
        // Unknown keys are ignored. Boolean settings are true only for the exact string "true".
        when (key) {
            "library.showscheduletab" -> AppSettings.tabEnabled("Schedule", value == true.toString())
            "library.showonnowtab" -> AppSettings.tabEnabled("On Now", value == true.toString())
            "library.showupnexttab" -> AppSettings.tabEnabled("Up Next", value == true.toString())
            "library.showkidstab" -> AppSettings.tabEnabled("Kids", value == true.toString())
            "library.showguidetab" -> AppSettings.tabEnabled("Guide", value == true.toString())
            "library.showsearchtab" -> AppSettings.tabEnabled("Search", value == true.toString())
            "library.showlibrarytab" -> AppSettings.tabEnabled("Library", value == true.toString())
            "library.showmoviestab" -> AppSettings.tabEnabled("Movies", value == true.toString())
            "library.showtvshowstab" -> AppSettings.tabEnabled("TV Shows", value == true.toString())
            "library.showrecordingstab" -> AppSettings.tabEnabled("Recordings", value == true.toString())
            "general.showfavoritesfilter" -> AppSettings.showFavoritesFilter = value == true.toString()
            "general.showallchannelsfilter" -> AppSettings.showAllChannelsFilter = value == true.toString()
            "general.showguidefilters" -> AppSettings.showGuideFilters = value == true.toString()
            "general.showonnowfilters" -> AppSettings.showOnNowFilter = value == true.toString()
            "general.showhdchannelsfilter" -> AppSettings.showHdFilter = value == true.toString()
            "general.quickguidefilter" -> AppSettings.quickGuideFilter = value
            "general.channelsurfingfilter" -> AppSettings.channelSurfFilter = value
            "playback.pip.automatic" -> {
                // An unknown value turns automatic PiP off, stored as an empty string.
                AppSettings.playerAutoPip = when (value) {
                    "pip.automatic.recordings" -> "recordings"
                    "pip.automatic.livetv" -> "live"
                    "pip.automatic.all" -> "all"
                    else -> ""
                }
            }

            "streaming.quality.wifi.bitrate" -> AppSettings.wifiBitrate = value.toIntOrNull() ?: return
            "streaming.quality.cellular.bitrate" -> AppSettings.cellularBitrate = value.toIntOrNull() ?: return
            "streaming.quality.local.bitrate" -> AppSettings.localBitrate = value.toIntOrNull() ?: return

            "general.channelsort" -> {
                // "default" is stored as an empty string.
                AppSettings.lineupOrder = if (value == "default") "" else value
            }
            "lineup.merge_mode" -> {
                AppSettings.lineupMergeMode = value
            }
            "general.startupsection.section" -> AppSettings.startupSection = value
            "general.startupsection.launchtype" -> {
                AppSettings.startupLaunchType = value
            }
            "dvr.tuner-sharing" -> {
                AppSettings.tunerSharing = value == true.toString()
            }
            "general.kidsonlymodeenabled" -> AppSettings.kidsOnlyMode = value == true.toString()
            "library.kidssectionenabled" -> AppSettings.kidsSection = value == true.toString()
            "general.kioskmodeenabled" -> AppSettings.kioskMode = value == true.toString()

            "player.commskipstyle" -> {
                AppSettings.commSkipStyle = value
            }
            "player.resumestyle" -> {
                AppSettings.resumeStyle = value
            }
            "playback.autoplay.includewatchedepisodes" -> {
                AppSettings.autoplayWatchedEpisodes = value == true.toString()
            }
            "playback.autoplay.includewatchedkidsepisodes" -> {
                AppSettings.autoplayWatchedKidsEpisodes = value == true.toString()
            }
            "playback.shuffle.includewatchedepisodes" -> {
                AppSettings.shuffleWatchedEpisodes = value == true.toString()
            }
            "playback.shuffle.includewatchedkidsepisodes" -> {
                AppSettings.shuffleWatchedKidsEpisodes = value == true.toString()
            }
            "player.continuousplayback" -> {
                AppSettings.continuousPlayback = value == true.toString()
            }
            "library.browsebydecade" -> AppSettings.enhancedDecade = value == true.toString()
            "library.browsebygenre" -> AppSettings.enhancedGenre = value == true.toString()
            "library.browsebyfolder" -> AppSettings.enhancedFolder = value == true.toString()
            "library.libraryfeaturesenabled" -> AppSettings.enhancedLibrary = value == true.toString()
            "library.airingdisplayorder" -> AppSettings.airingOrder = if (value == "order.descending") "newest" else "oldest"
            "library.allowdeletionforsourcetype" -> {
                AppSettings.deletionPolicy = value
            }
            "serverside.channelcollections" -> {
                // Split on commas with no trimming. An empty value gives a list holding one empty
                // string.
                AppSettings.serverChannelCollections = value.split(",")
            }

            "remote.seek.back.duration" -> AppSettings.remoteSeekBack = value.toIntOrNull() ?: return
            "remote.sports.seek.back.duration" -> AppSettings.sportsSeekBack = value.toIntOrNull() ?: return
            "remote.movies.seek.back.duration" -> AppSettings.moviesSeekBack = value.toIntOrNull() ?: return
            "remote.seek.forward.duration" -> AppSettings.remoteSeekForward = value.toIntOrNull() ?: return
            "remote.sports.seek.forward.duration" -> AppSettings.sportsSeekForward = value.toIntOrNull() ?: return
            "remote.movies.seek.forward.duration" -> AppSettings.moviesSeekForward = value.toIntOrNull() ?: return
            "remote.shortcut.f1",
            "remote.shortcut.f2",
            "remote.shortcut.f3",
            "remote.shortcut.f4" -> {
                AppSettings.setRemoteShortcut(key, value)
            }

            else -> {
            }
        }
    }

    // endregion
}
