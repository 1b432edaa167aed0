/*
 * Keeps a local copy of one DVR server's state, reached at baseUrl, and sends the requests that
 * read and change it. Construction runs refresh: /status first, then, when the DVR feature is on,
 * registration and list requests under a BusyGate whose idle handler starts the event pipe and
 * marks the client loaded. The event pipe thread reads one JSON event per line, and handleEvent
 * refetches or removes the changed item, then posts an RxBus event. List fetches replace the maps
 * whole, while single fetches, pipe events and writes patch them; the nested request classes parse
 * off the main thread and report on it.
 */
package com.lanrivik.android.dvr

import android.content.Context
import android.net.Uri
import android.os.ConditionVariable
import android.os.Handler
import android.util.Log
import com.android.volley.ParseError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.ChannelAudience
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.GuideUpdateState
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.RecordingList
import com.lanrivik.android.util.GroupedLibraryList
import com.lanrivik.android.util.apiRequest
import com.lanrivik.android.util.getAndroidId
import com.lanrivik.android.util.getDeviceName
import com.lanrivik.android.util.NetworkConfig.getHttpClient
import com.lanrivik.android.util.NetworkConfig.getMoshi
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.android.util.isAuthRequired
import com.lanrivik.android.util.isEventPipeDisabled
import com.lanrivik.android.util.log
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.lanrivik.android.util.logMessage
import com.lanrivik.android.util.makeGsonRequest
import com.lanrivik.android.util.moshi
import com.lanrivik.android.util.moshi as moshiInstance
import com.lanrivik.android.util.getNowMillis as nowMillis
import com.lanrivik.android.util.moshi as sharedMoshi
import com.lanrivik.android.util.showToast
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.jsonwebtoken.JwtException
import io.jsonwebtoken.JwtParser
import io.jsonwebtoken.Jwts
import io.ktor.util.reflect.typeInfo
import io.ktor.client.call.receive
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.ResponseException
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.readText
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.source

/**
 * Both names refer to Client itself, so the nested helpers typed with DvrClient receive an
 * ordinary Client instance.
 */
typealias DvrClient = Client
typealias DvrServer = Client

/**
 * One instance per server URL. Creating it sends network requests at once, because the init block
 * below starts a full refresh.
 */
class Client(url: String) {
    /**
     * Log tag for this class's messages. The nested request and error classes read it through
     * client.tag, so their log lines share it.
     */
    val tag = "DVRClient"

    /**
     * Last status read from the server. It is null until the first answer and whenever a status
     * handler clears it. isDvrEnabled, and everything gated on it, reads this field.
     */
    var status: Status? = null
    var info: Info? = null
    var clientRegistration: ClientRegistration? = null
    var auth: Auth? = null
    /**
     * Written only by updateAuthValidity. It is false when auth is required and the token is
     * missing, unreadable or older than the allowed age.
     */
    var isAuthValid = false; private set

    /**
     * Cursor in epoch milliseconds for paged guide loading: the end of the last window already
     * requested. Zero means no window yet, which fetchGuide treats like a fresh start.
     */
    var lastGuideRequest: Long = 0L
    /**
     * True while the pipe should keep reconnecting. startEventPipe sets it and stopEventPipe
     * clears it. Both reconnect paths check it before posting another start.
     */
    private var pipeActive = false
    /**
     * Held in fields, not locals, so stopEventPipe on another thread can close the response and
     * its stream and so end the blocking readLine on the pipe thread.
     */
    var eventResponse: Response? = null
    var eventStream: InputStream? = null
    /**
     * Non-null from the moment a pipe thread is started until that thread's last step.
     * startEventPipe returns early while it is set.
     */
    var pipeJob: Thread? = null
    /**
     * Current reconnect delay in seconds. scheduleReconnect grows it, and a successful connect
     * sets it back to zero.
     */
    var retryDelaySeconds: Int = 0

    /**
     * One entry per channel, built by fetchGuide. Later pages add airings to existing entries
     * instead of adding the same channel twice.
     */
    var guideEntries: Array<GuideEntry> = arrayOf()
    /**
     * Keyed by rule ID. fetchRules replaces the whole map; fetchRule, createRule and the
     * rules.deleted event change single entries.
     */
    var rules: MutableMap<String, Rule> = mutableMapOf()
    /**
     * jobs and recordings are ConcurrentHashMaps because, besides main-thread callbacks,
     * handleEvent removes entries from them directly on the pipe thread. The list fetches swap in
     * a new map rather than clearing the old one, so a reference taken earlier keeps the old
     * contents.
     */
    var jobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap(mapOf())
    var recordings: ConcurrentHashMap<String, Recording> = ConcurrentHashMap()
    /**
     * Keyed by recordingId and filled by fetchDeletedRecordings. permanentlyDeleteRecording
     * removes one entry, and ClearTrashCoroutine empties it.
     */
    var deletedRecordings: MutableMap<String, Recording> = mutableMapOf()
    var groups: MutableMap<String, Group> = mutableMapOf()
    var upNextRecordings: Array<Recording> = arrayOf()
    /**
     * Program values by uuid, as sent by the server. The programs.set event adds or replaces one
     * entry, or removes it when the value is empty.
     */
    var programs: MutableMap<String, String> = mutableMapOf()
    /**
     * Keyed by slug. hasFavoritesCollection looks up here the slugs listed in
     * AppSettings.serverChannelCollections.
     */
    var channelCollections: MutableMap<String, ChannelCollection> = mutableMapOf()

    var baseUrl: String = url; private set

    /**
     * Set once the first load is done, when its callback runs or DVRClientChanged is posted.
     */
    var isLoaded = false; private set

    /**
     * Kotlin runs property initializers and init blocks in declaration order. The properties
     * declared after this block (logTag, host, TAG, the type tokens) are therefore not yet
     * initialized while refresh's first synchronous steps run.
     */
    init {
        // No callback, so refresh posts DVRClientChanged once the first load is done.
        refresh(true, ChannelsApp.instance.shouldLoadGuide)
    }

    /**
     * Shared by every Client; in this class only the event pipe uses it. In OkHttp a read timeout
     * of 0 means none, so the pipe may wait without limit between events. With
     * retryOnConnectionFailure off, a failed connect comes back as an exception, which
     * startEventPipe turns into a scheduled reconnect.
     */
    companion object {
        val httpClient: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.DAYS)
                .retryOnConnectionFailure(false)
                .build()
    }

    /**
     * Recomputed from the current map on every read, so each access gives a new list. Movies are
     * left out here and are reached through movieRecordings instead.
     */
    val recordingList: List<Recording>
        get() = recordings.values.filterNot { it.isMovie }

    /**
     * Null when no group with the key movies is held; hasModeGroups and applyKidsMode treat that
     * as no movies.
     */
    val movieRecordings: List<Recording>?
        get() = groups["movies"]?.recordings

    val nonKidsGroups: List<Group>
        get() = groups.values.filterNot { it.isKidsMode() }

    fun findRecording(id: String?): Recording? = recordings[id]

    /**
     * Slugs listed in settings but missing from channelCollections are skipped. The name test is
     * exact and case-sensitive, so a collection named favorites does not count.
     */
    val hasFavoritesCollection: Boolean
        get() = AppSettings.serverChannelCollections
                .mapNotNull { channelCollections[it] }
                .any { it.name == "Favorites" }

    val hasKidsContent: Boolean
        get() = hasModeGroups(ChannelAudience.KIDS) || hasModeRecordings(ChannelAudience.KIDS)

    val isDvrEnabled: Boolean
        get() = status?.features?.dvr == true

    val isSubscriptionLocked: Boolean
        get() = auth?.subscription?.status == "locked"

    /**
     * A plain substring test on the whole URL: any baseUrl containing this text, in host or path,
     * counts as remote. That changes stream URLs, session parameters, playability and the kids
     * checks.
     */
    val isRemoteServer: Boolean
        get() = baseUrl.contains("channelsdvr.net")

    /**
     * Worked cases: DVR off gives false. A remote server with DVR on gives true whatever the
     * settings. A local server with bitrate 0 and HLS not forced gives false. A local server with
     * bitrate 4000, or with HLS forced, gives true.
     */
    fun canUseDvrStreaming(): Boolean {
        if (isDvrEnabled) {
            if (!isRemoteServer && AppSettings.streamingBitrate == 0 && !AppSettings.isAlwaysUseHls) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * On a remote server only channels of the VIRTUAL device can play; every other device is
     * refused before the streaming check runs.
     */
    fun isPlayable(device: Device): Boolean {
        if (isRemoteServer && device.deviceID != "VIRTUAL") {
            return false
        }
        return canUseDvrStreaming()
    }

    /**
     * Defaults to 1 day when info, trash or after is missing or not a number.
     */
    fun trashKeepDays(): Int {
        var days = 1
        try {
            val value = info?.trash?.after
            if (value != null) {
                // When the value is text toInt cannot read, such as 7d, the exception is caught
                // below and days stays 1. A value of 14 gives 14.
                days = value.toInt()
            }
        } catch (e: NumberFormatException) {
        }
        return days
    }

    /**
     * True when the key is present in either the global or the client settings map, even with an
     * empty value. False before registration has returned.
     */
    fun hasServerSideSetting(key: String): Boolean {
        return (clientRegistration?.settings?.global?.containsKey(key) == true) ||
                (clientRegistration?.settings?.client?.containsKey(key) == true)
    }

    /**
     * On a remote server the mode is ignored, and the answer is whether the movies group holds any
     * recordings. Locally, a mode-filtered MovieList is built and checked for emptiness.
     */
    fun hasModeGroups(mode: ChannelAudience): Boolean {
        if (isRemoteServer) {
            val movies = movieRecordings
            return if (movies != null) movies.isNotEmpty() else false
        }
        return !getGroupsForMode(mode).isEmpty
    }

    /**
     * On a remote server this ignores mode and reports whether any non-kids group exists. Locally
     * it builds the mode-filtered recording list and checks it.
     */
    fun hasModeRecordings(mode: ChannelAudience): Boolean =
            if (!isRemoteServer) !getRecordingsForMode(mode).isEmpty else nonKidsGroups.isNotEmpty()

    /**
     * Builds a new list on each call: KIDS selects the kids filter, and every other mode the main
     * filter. hasModeGroups and hasModeRecordings therefore rebuild their list every time they
     * run.
     */
    fun getRecordingsForMode(mode: ChannelAudience): RecordingList {
        val filter = if (mode == ChannelAudience.KIDS) DataFilter.kidsFilter else DataFilter.mainFilter
        return GroupedLibraryList(filters = listOf(filter))
    }

    fun getGroupsForMode(mode: ChannelAudience): MovieList {
        val filter = if (mode == ChannelAudience.KIDS) DataFilter.kidsFilter else DataFilter.mainFilter
        return MovieList(filters = listOf(filter))
    }

    /**
     * Runs synchronously on the caller's thread and calls back before returning. Matching is a
     * lowercase substring test, so an empty query matches every group and every movie. Non-movie
     * recordings are never matched.
     */
    fun searchLocal(query: String, callback: (List<Group>, List<Recording>) -> Unit) {
        val lowerQuery = query.toLowerCase()
        val matchedGroups = groups.values.filter { it.Name.toLowerCase().contains(lowerQuery) }
        val matchedMovies = recordings.values.filter {
            it.isMovie && it.airing.title.toLowerCase().contains(lowerQuery)
        }
        callback(matchedGroups, matchedMovies)
    }

    // region HLS URLs

    fun getHlsUrl(recording: Recording): String = baseUrl + "/dvr/files/${recording.recordingId}/hls" + streamLinks

    /**
     * Raw file URL with no query, unlike getHlsUrl, so it carries neither transcoding options nor
     * the session parameter.
     */
    fun getStreamUrl(recording: Recording): String = baseUrl + "/dvr/files/${recording.recordingId}/stream.mpg"

    /**
     * Channels with no device use the ANY device. For example, on a local server with bitrate 0,
     * channel 5.1 on device D gives .../devices/D/channels/5.1/stream.mpg; with bitrate 4000 the
     * same channel gives .../hls?level=40&bitrate=4000.
     */
    fun getChannelStreamUrl(channel: Channel): String {
        val deviceId = channel.device?.deviceID ?: "ANY"
        val channelNumber = channel.guideNumber
        // HLS is chosen whenever the server is remote or a bitrate is set; only a local server
        // with bitrate 0 gets the raw MPEG stream. AppSettings.isAlwaysUseHls plays no part in
        // this choice.
        val directStream = isRemoteServer || AppSettings.streamingBitrate != 0
        return if (directStream) {
            baseUrl + "/devices/$deviceId/channels/$channelNumber/hls" + streamLinks
        } else {
            baseUrl + "/devices/$deviceId/channels/$channelNumber/stream.mpg"
        }
    }

    /**
     * Query appended to HLS URLs. Bitrate 0 copies the source as ?codec=copy&format=copy; bitrate
     * 4000 gives ?level=40&bitrate=4000. On a remote server, &session= and the session cookie
     * value follow either form.
     */
    val streamLinks: String
        get() {
            val session = if (isRemoteServer) "&session=$sessionCookie" else ""
            return if (AppSettings.streamingBitrate == 0) {
                "?codec=copy&format=copy$session"
            } else {
                "?level=40&bitrate=${AppSettings.streamingBitrate}$session"
            }
        }

    /**
     * Read from the app-wide cookie store for baseUrl on each access. Null when no cookie named
     * session is stored for it.
     */
    val sessionCookie: String?
        get() {
            val cookies = ChannelsApp.cookieManager.cookieStore.get(URI(baseUrl))
            return cookies.find { it.name == "session" }?.value
        }

    // endregion

    // region Initialization

    fun refresh(withUpNext: Boolean = false, withGuide: Boolean = true, callback: (() -> Unit)? = null) {
        // Everything else in refresh runs inside this block, after the status answer, because
        // isDvrEnabled depends on the status held at that point.
        fetchStatus {
            // With the DVR feature off, the client counts as loaded with nothing else fetched and
            // no event pipe started.
            if (!isDvrEnabled) {
                isLoaded = true
                callback?.invoke()
                if (callback == null) {
                    lib.rxbus.core.RxBus.post(DVRClientChanged(true))
                }
                return@fetchStatus
            }

            // Each acquire below is paired with exactly one release in the callback of the request
            // that follows it. The idle block is set only after all of them, so the loaded signal
            // covers every one of these requests.
            val gate = BusyGate()
            gate.acquire()
            registerClient { gate.release() }
            gate.acquire()
            // Each device the DVR lists is stored in HdhrDiscovery through registerDevice. A null
            // list registers nothing but still releases the gate.
            fetchDevices { devices ->
                devices?.forEach { registerDevice(it) }
                if (withGuide) {
                    // The guide refresh is started but not awaited; leave follows straight after
                    // it.
                    GuideProvider.refresh { lib.rxbus.core.RxBus.post(GuideUpdateState(true)) }
                }
                gate.release()
            }
            gate.acquire()
            fetchDvrInfo { gate.release() }
            gate.acquire()
            fetchJobs { gate.release() }
            gate.acquire()
            // One gate slot covers both files and Up Next. With withUpNext, the release waits for
            // the Up Next answer too, and Up Next is requested only after the files answer.
            fetchFiles {
                if (withUpNext) {
                    fetchUpNext { gate.release() }
                } else {
                    gate.release()
                }
            }
            gate.acquire()
            fetchDeletedRecordings { gate.release() }
            gate.acquire()
            fetchRules { gate.release() }
            gate.acquire()
            fetchGroups { gate.release() }
            gate.acquire()
            fetchPrograms { gate.release() }
            gate.acquire()
            fetchChannelCollections { gate.release() }
            // Runs when the gate goes idle. Listeners see DVRRefreshed before isLoaded becomes
            // true and before the callback or DVRClientChanged.
            gate.setOnIdle {
                // The event pipe starts once the first load is done; a running pipe is left as is.
                startEventPipe()
                lib.rxbus.core.RxBus.post(DVRRefreshed())
                isLoaded = true
                callback?.invoke()
                if (callback == null) {
                    lib.rxbus.core.RxBus.post(DVRClientChanged(true))
                }
            }
        }
    }

    /**
     * Starts valid and stays valid when auth is not required. With auth required, a missing
     * verification token gives false at once; otherwise the token's generated_at claim decides.
     */
    fun updateAuthValidity() {
        var valid = true
        if (isAuthRequired()) {
            if (auth?.verification.isNullOrEmpty()) {
                isAuthValid = false
                return
            }
        }
        // Worked case: with generated_at 1,000,000 and now 1,691,199 s, the token stays valid. At
        // now 1,691,200 s, 1,000,000 + 691200 equals now and the token is rejected. Any
        // JwtException, such as a bad signature, also rejects it.
        if (isAuthRequired()) {
            try {
                val parser: JwtParser = Jwts.parser().setSigningKey(publicKey)
                val generatedAt = parser.parseClaimsJws(auth?.verification).body["generated_at"] as Int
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
        // The result is stored even when null, and validity is then recomputed. A failed /auth
        // with auth required therefore leaves isAuthValid false.
        val endpoint = "/auth"
        val url = baseUrl + endpoint

        apiRequest<Auth>(url = url) { result, _ ->
            auth = result
            updateAuthValidity()
            callback()
        }
    }

    fun registerClient(callback: () -> Unit) {
        // Identifies this device to the server by Android ID and device name; the server's answer
        // carries the settings applied below.
        val params = mapOf(
            "machine_id" to getAndroidId(),
            "hostname" to getDeviceName()
        )
        val endpoint = "/dvr/clients/register"
        val url = baseUrl + endpoint

        apiRequest<ClientRegistration>(method = 1, url = url, body = params) { result, _ ->
            clientRegistration = result
            // Global settings are applied first and client settings after, so for a key in both
            // maps the client value is the one left in AppSettings.
            result?.settings?.global?.forEach { (key, value) -> applySetting(key, value) }
            result?.settings?.client?.forEach { (key, value) -> applySetting(key, value) }
            // Runs after clientRegistration is assigned, because hasServerSideSetting reads it.
            // When the server sends no channel-collections setting, the local list is emptied.
            applyDefaultChannelCollections()
            lib.rxbus.core.RxBus.post(DVRServerSideSettingsRefreshed(true))
            callback()
        }
    }

    fun fetchStatus(callback: () -> Unit) {
        val endpoint = "/status"
        val url = baseUrl + endpoint

        // A status that arrives is followed by /auth, so the subscription check runs on every refresh.
        apiRequest<Status>(url = url) { result, _ ->
            StatusUpdateHandler(result, this, callback).update()
        }
    }

    fun fetchDvrInfo(callback: () -> Unit) {
        val endpoint = "/dvr"
        val url = baseUrl + endpoint

        // The result is assigned even when null, so a failed /dvr read clears info and
        // trashKeepDays falls back to 1.
        apiRequest<Info>(url = url) { result, _ ->
            info = result
            callback()
        }
    }

    /**
     * Loads the guide in windows of duration seconds. A start of 0, or no earlier window, restarts
     * the cursor at now and replaces guideEntries. Any other start continues from the cursor, and
     * a start below the cursor requests nothing.
     */
    fun fetchGuide(start: Long = 0, duration: Long = retentionSeconds, callback: (() -> Unit)?) {
        val now = getNowMillis(true)
        if (start == 0L || lastGuideRequest == 0L) {
            lastGuideRequest = now
        } else if (start < lastGuideRequest) {
            return
        }

        // Worked case: at now T ms with duration 3600, from is T/1000 and the cursor moves to T +
        // 3,600,000. A second call with start at least that value requests from T/1000 + 3600 for
        // another hour. A call with start T returns without a request.
        val from = lastGuideRequest / 1000
        // The cursor advances before the request is sent. A second call made while the first is
        // still in flight therefore asks for the following window, not the same one.
        lastGuideRequest += duration * 1000

        val endpoint = "/devices/ANY/guide?time=$from&duration=$duration"
        val url = baseUrl + endpoint

        // Guide pages get a 120 s timeout, longer than the other calls here.
        apiRequest<Array<GuideEntry>>(url = url, timeout = 120.0) { result, _ ->
            if (result != null) {
                // start 0 replaces the list. A later page's airings join their channel's entry
                // (those held already, which span both pages, are skipped) and a channel new to the
                // guide is appended. A failed request keeps the old entries.
                guideEntries = if (start == 0L) result else guideEntries + result.filter { page ->
                    val entry = guideEntries.firstOrNull { it.channel.number == page.channel.number } ?: return@filter true
                    entry.airings += page.airings.filter { airing -> entry.airings.none { it.time == airing.time } }
                    false
                }
            }
            callback?.invoke()
        }
    }

    /**
     * Restarts the guide from now with the default duration and replaces the entries when the
     * answer returns.
     */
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
                // If two rules share an ID, the later one in the array is kept. A null result
                // leaves the held rules as they were.
                rules = result.associateBy { it.ID }.toMutableMap()
            }
            callback?.invoke()
        }
    }

    /**
     * The answer is stored under the requested id, not the ID inside the returned rule. The
     * callback runs whether or not a rule came back.
     */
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
                // Keyed by jobId. A null result keeps the old map object in place.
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

    /**
     * UpNextRefreshed is posted only when a list came back, but the callback runs either way,
     * which is how refresh releases its gate slot.
     */
    fun fetchUpNext(callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/recordings/upnext"
        val url = baseUrl + endpoint

        apiRequest<Array<Recording>>(url = url) { result, _ ->
            if (result != null) {
                upNextRecordings = result
                lib.rxbus.core.RxBus.post(UpNextRefreshed())
            }
            callback?.invoke()
        }
    }

    /**
     * Only fetches the device. Callers decide whether to register it, as the devices events in
     * handleEvent do.
     */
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

    /**
     * The two categories are fetched one after the other; recommended is requested only once new
     * has answered. The third list passed to callback is always empty, and a failed category
     * arrives as an empty list.
     */
    fun fetchBrowseGroups(
        limit: Int = 100,
        callback: (List<SearchGroup>, List<SearchGroup>, List<SearchGroup>) -> Unit
    ) {
        browse("new", limit) { new ->
            browse("recommended", limit) { recommended ->
                callback(new, recommended, emptyList())
            }
        }
    }

    /**
     * A failed or null answer becomes an empty list, so callers cannot tell a failure from a
     * category with no entries.
     */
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
                groups = result.associateBy { it.ID }.toMutableMap()
            }
            callback?.invoke()
        }
    }

    fun fetchGroupById(id: String, callback: (() -> Unit)?) {
        // The id is URI-encoded, so an ID with spaces or slashes stays one path segment. The
        // request runs on the IO dispatcher, and refreshGroupRequest runs callback on the main
        // thread on every path.
        val endpoint = "/dvr/groups/${Uri.encode(id)}"
        val url = baseUrl + endpoint

        // A 404 drops the group here (refreshGroupRequest); a found one is updated in place.
        GlobalScope.launch(Dispatchers.IO) { refreshGroupRequest("GET", url, true, null, 10.0, true, endpoint, id, callback) }
    }

    /**
     * DVRChannelCollectionsRefreshed is posted only when a list came back. A null answer keeps the
     * held collections.
     */
    fun fetchChannelCollections(callback: () -> Unit) {
        val endpoint = "/dvr/collections/channels"
        val url = baseUrl + endpoint

        apiRequest<Array<ChannelCollection>>(url = url) { result, _ ->
            if (result != null) {
                channelCollections = result.associateBy { it.slug }.toMutableMap()
                lib.rxbus.core.RxBus.post(DVRChannelCollectionsRefreshed(true))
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
        val path = url.replace(baseUrl, "").replace(streamLinks, "")
        val fetchUrl = baseUrl + path

        apiRequest<Any>(method = 3, url = fetchUrl) { _, _ -> }
    }

    /**
     * Rebuilds the path the same way as fetchStreamUrl but sends a different method code. The
     * answer and any error are ignored.
     */
    fun fetchUrl(url: String) {
        val path = url.replace(baseUrl, "").replace(streamLinks, "")
        val fetchUrl = baseUrl + path

        apiRequest<Any>(method = 2, url = fetchUrl) { _, _ -> }
    }

    /**
     * The diagnostics text and any exception are handed straight to callback when one is given.
     */
    fun fetchDiagnostics(callback: ((text: String?, exception: Throwable?) -> Unit)? = null) {
        val endpoint = "/diagnostics"
        val url = baseUrl + endpoint

        apiRequest<String>(method = 1, url = url) { text, exception -> callback?.invoke(text, exception) }
    }

    /**
     * Recording lists get a 90 s timeout. The new map replaces the old one whole, so recordings
     * removed on the server disappear here too. A null answer keeps the old map.
     */
    fun fetchFiles(callback: (() -> Unit)?) {
        val endpoint = "/dvr/files?raw=false"
        val url = baseUrl + endpoint

        apiRequest<Array<Recording>>(url = url, timeout = 90.0) { result, _ ->
            if (result != null) {
                recordings = ConcurrentHashMap(result.associateBy { it.recordingId })
            }
            callback?.invoke()
        }
    }

    /**
     * The callback runs whether or not a recording came back. The files events in handleEvent open
     * their ConditionVariable from it.
     */
    fun fetchRecording(id: String, callback: () -> Unit) {
        val endpoint = "/dvr/files/$id?raw=false"
        val url = baseUrl + endpoint

        apiRequest<Recording>(url = url) { result, _ ->
            if (result != null) {
                // The copy held before is updated too, so screens showing it see the change.
                recordings.put(id, result)?.copyFrom(result)
            }
            callback()
        }
    }

    // endregion

    // region Rules

    fun updateRule(rule: Rule, callback: (() -> Unit)? = null) {
        // After the write, the full rule list is refetched and callback is passed to fetchRules,
        // so it runs once the new list is stored.
        val endpoint = "/dvr/rules/${rule.ID}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url, body = rule) { _, _ -> fetchRules(callback) }
    }

    fun setRulePaused(rule: Rule, paused: Boolean, callback: (() -> Unit)?) {
        // The path ends in pause or resume. Afterwards only this rule is refetched into rules, and
        // then callback runs.
        val endpoint = "/dvr/rules/${rule.ID}/${if (paused) "pause" else "resume"}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ ->
            fetchRule(rule.ID) { callback?.invoke() }
        }
    }

    fun updateRulePriorities(ruleIDs: List<String>, callback: (() -> Unit)?) {
        // A rule's position in the list becomes its priority, and distinct keeps the first place
        // of a repeated ID. For example, [a, b, a, c] is sent as {a: 0, b: 1, c: 2}.
        val dict = ruleIDs.distinct().mapIndexed { index, id -> id to index }.toMap()

        val endpoint = "/dvr/rules/priority"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 1, url = url, body = dict) { _, _ -> fetchRules(callback) }
    }

    // endregion

    // region Event Pipe

    @Synchronized
    fun startEventPipe() {
        // Both checks run under the object lock that stopEventPipe also takes, so two callers
        // cannot start two pipe threads at once for one client.
        if (isEventPipeDisabled()) return
        if (pipeJob != null) return

        val mainHandler: Handler = DvrDiscovery.mainHandler
        // Set before the thread starts, so a connect failure inside it is allowed to schedule a
        // reconnect.
        pipeActive = true

        // All network reads and event handling below run on this one thread, so a slow handler
        // delays the reading of later events.
        pipeJob = thread(start = true, isDaemon = false, name = "dvr-jsonpipe") {
            try {
                var endpoint = "/dvr/events/subscribe"
                // A remote server needs the session cookie as a query parameter on the subscribe
                // URL, as it does on stream URLs.
                if (isRemoteServer) {
                    endpoint += "?session=${sessionCookie}"
                }
                val url = baseUrl + endpoint

                // execute blocks this thread until response headers arrive or the 5 s connect
                // timeout fails. The client identifier header is empty when registration has not
                // returned.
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

            // A thrown connect error leaves eventResponse null. That case and any non-success
            // status both take the backoff path, and retryDelaySeconds keeps growing across
            // repeated failures.
            val response = eventResponse
            if (response == null || !response.isSuccessful) {
                scheduleReconnect(mainHandler)
            } else {
                // A good connect resets the backoff, so the next failure waits 1 s again.
                retryDelaySeconds = 0
                eventStream = eventResponse!!.body!!.byteStream()
                val reader = eventStream!!.bufferedReader()

                // Builds its own Moshi instance for each connection rather than using the shared
                // one.
                val adapter = Moshi.Builder().build().adapter(Event::class.java)

                try {
                    var line: String?
                    while (true) {
                        line = reader.readLine()
                        // A clean end of stream leaves the loop; the pipe is reopened after 1 s
                        // below, with the backoff left as the good connect reset it.
                        if (line == null) break

                        // Lines that decode to null, and events without a type, are skipped. A
                        // line Moshi cannot read as JSON raises JsonEncodingException, an
                        // IOException, which ends this connection through the catch below.
                        val event = adapter.fromJson(line) ?: continue
                        val type = event.type ?: continue

                        // Runs on this thread. The handlers that sleep, or wait up to 2 s, hold
                        // back the reading of every later line until they return.
                        handleEvent(type, event)
                    }
                    // After stopEventPipe, pipeActive is false, so an end of stream caused by its
                    // close does not start the pipe again.
                    if (pipeActive) mainHandler.postDelayed({ startEventPipe() }, 1000L)
                } catch (e: IOException) {
                    // Also reached when stopEventPipe closes the stream under readLine.
                    // scheduleReconnect then returns at once because pipeActive is false.
                    scheduleReconnect(mainHandler)
                }
                eventStream?.close()
                eventStream = null
            }

            // Runs on every path through the thread. pipeJob is cleared last, so until the
            // connection is closed, a new startEventPipe call still returns early.
            eventResponse?.close()
            eventResponse = null
            pipeJob = null
        }
    }

    private fun handleEvent(type: String, event: Event) {
        // Event types not listed here fall through the when and are ignored.
        when (type) {
            "hello" -> {
                log(tag, "jsonpipe connected: ${event.version}")
            }
            "programs.set" -> {
                // An event without a name is dropped. A null or empty value removes the program
                // entry; any other value replaces it.
                val uuid = event.name ?: return
                val value = event.value
                // The map is changed on the main thread, where the other program writes run.
                DvrDiscovery.mainHandler.post {
                    if (value.isNullOrEmpty()) {
                        programs.remove(uuid)
                    } else {
                        programs[uuid] = value
                    }

                    lib.rxbus.core.RxBus.post(ProgramUpdate(uuid))
                }
            }
            "rules.updated", "rules.created" -> {
                // Sleeps the pipe thread for half a second before checking the held rule; no
                // further events are read meanwhile.
                Thread.sleep(500)
                val uuid = event.name ?: return
                val rule = rules[uuid]
                // Skipped when the held copy is at least as new. A held UpdatedAt of 100 with
                // event 100 means no fetch; event 101 means a refetch. An unknown rule ID is
                // always fetched.
                if (rule != null && rule.UpdatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchRule(uuid) { condition.open() }
                // block returns after at most 2000 ms whether or not the fetch has finished, and
                // RuleUpdated is posted either way. A late answer is still stored by fetchRule
                // when it arrives.
                condition.block(2000)

                lib.rxbus.core.RxBus.post(RuleUpdated(uuid))
            }
            "rules.deleted" -> {
                val uuid = event.name ?: return
                // The map is changed on the main thread, where the other rule writes run.
                DvrDiscovery.mainHandler.post {
                    rules.remove(uuid)

                    lib.rxbus.core.RxBus.post(RuleUpdated(uuid, true))
                }
            }
            "jobs.created", "jobs.updated" -> {
                val uuid = event.name ?: return
                val job = jobs[uuid]
                // Same freshness test as for rules, using the job's updatedAt. An unknown job ID
                // is always fetched.
                if (job != null && job.updatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchJob(uuid) { condition.open() }
                condition.block(2000)

                lib.rxbus.core.RxBus.post(JobUpdated(uuid))
            }
            "jobs.deleted" -> {
                val uuid = event.name ?: return
                // Removed directly on the pipe thread, unlike rules and groups, which are removed
                // through the main handler; jobs is a ConcurrentHashMap.
                jobs.remove(uuid)

                lib.rxbus.core.RxBus.post(JobUpdated(uuid, true))
            }
            "devices.created", "devices.updated" -> {
                // Only the virtual device is refetched and registered again.
                if (event.name == "VIRTUAL") {
                    fetchVirtualDevice { it?.let { device -> registerDevice(device) } }
                }
            }
            "devices.deleted" -> {
                // Drops the VIRTUAL entry whatever device the event names.
                HdhrDiscovery.devices.remove("VIRTUAL")
                lib.rxbus.core.RxBus.post(DvrChannelChangedEvent(true))
            }
            "guide.updated" -> {
                // Only an update for X-VIRTUAL starts a guide refresh; other guide events are
                // ignored.
                if (event.name == "X-VIRTUAL") {
                    GuideProvider.refresh { lib.rxbus.core.RxBus.post(GuideUpdateState(true)) }
                }
            }
            "groups.updated" -> {
                val groupId = event.name ?: return
                val group = groups[groupId]
                if (group != null && group.UpdatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchGroupById(groupId) { condition.open() }
                condition.block(2000)

                // Read after the wait: true when no group with this ID is held once the fetch has
                // finished or 2 s have passed. That happens, for example, when the fetch was slow
                // or the group was dropped.
                val created = !groups.containsKey(groupId)
                lib.rxbus.core.RxBus.post(GroupUpdated(groupId, created))
            }
            "groups.deleted" -> {
                val groupId = event.name ?: return
                // The map is changed on the main thread, where the other group writes run.
                DvrDiscovery.mainHandler.post {
                    groups.remove(groupId)

                    lib.rxbus.core.RxBus.post(GroupUpdated(groupId, true))
                }
            }
            "files.created", "files.updated" -> {
                Thread.sleep(500)
                val uuid = event.name ?: return
                val recording = recordings[uuid]
                // Unlike groups, created is decided before the fetch: it is true when the file was
                // not held before this event.
                val created = recording == null
                if (recording != null && recording.updatedAt >= event.updatedAt) return

                val condition = ConditionVariable()
                fetchRecording(uuid) {
                    // Up Next is checked after the new copy is stored, so a file now marked
                    // watched triggers a refetch of Up Next.
                    refreshUpNextIfNeeded(uuid)
                    condition.open()
                }
                condition.block(2000)

                lib.rxbus.core.RxBus.post(RecordingUpdated(uuid, false, created))
            }
            "files.deleted" -> {
                val recordingId = event.name ?: return
                // Removed directly on the pipe thread. The Up Next check below then forces a
                // refetch when the deleted file was listed there.
                recordings.remove(recordingId)

                lib.rxbus.core.RxBus.post(RecordingUpdated(recordingId, true))

                refreshUpNextIfNeeded(recordingId, true)
            }
            "settings.updated" -> {
                // Re-registering fetches the settings again and applies them through applySetting.
                val condition = ConditionVariable()
                registerClient { condition.open() }
                condition.block(2000)
            }
            "collections.created", "collections.updated", "collections.deleted" -> {
                // Only channel collections are refetched; other collection kinds are ignored here.
                if (event.name?.startsWith("channels/") == true) {
                    fetchChannelCollections { }
                }
            }
        }
    }

    /**
     * Worked backoff: successive failures wait 1, 2, 4, 8, 16, 32, 64, 128, 256 and 512 s. From
     * then on 512 is kept, because 512 is not below 480. Nothing is scheduled after stopEventPipe.
     */
    fun scheduleReconnect(handler: Handler) {
        if (!pipeActive) return

        if (retryDelaySeconds == 0) {
            retryDelaySeconds = 1
        } else if (retryDelaySeconds < 480) {
            retryDelaySeconds = retryDelaySeconds * 2
        }
        log(tag, "jsonpipe retrying in $retryDelaySeconds")
        handler.postDelayed({
            startEventPipe()
        }, retryDelaySeconds * 1000L)
    }

    @Synchronized
    fun stopEventPipe() {
        // Does nothing when no pipe thread is running. pipeJob is not cleared here; the pipe
        // thread clears it once it has closed its connection.
        if (pipeJob == null) return

        // The close runs on a separate thread, and join waits only for those close calls, not for
        // the pipe thread to finish.
        pipeActive = false
        // closing the stream unblocks the reader on the pipe thread
        thread {
            eventStream?.close()
            eventResponse?.close()
        }.join()
    }

    private fun refreshUpNextIfNeeded(id: String, deleted: Boolean = false) {
        // Refetches Up Next only when the file is listed there and is either watched in that
        // listed copy or deleted. For example, an update to an unwatched listed file causes no
        // refetch.
        val match = upNextRecordings.firstOrNull { it.recordingId == id && (it.watched || deleted) }
        if (match != null) {
            log(tag, "refreshing Up Next after #$id was watched/deleted")
            fetchUpNext()
        }
    }

    // endregion

    // region Playback

    fun setRecordingPlaybackTime(recording: Recording, playbackTime: Int) {
        // The playback time is sent in the path. The request is not logged and its result is
        // ignored; nothing local changes.
        val endpoint = "/dvr/files/${recording.recordingId}/playback_time/$playbackTime?raw=false"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url, log = false) { _, _ -> }
    }

    fun setRecordingVisibility(recording: Recording, mode: ChannelAudience, callback: (() -> Unit)?) {
        // These recording and group setters each send one request and run callback when it
        // completes, whatever the outcome. None of them changes the held recording or group, which
        // keeps its old state until a refetch or a pipe event updates it.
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
        // The options are sent as the JSON body; the held group is not changed here.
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
                // Stored under the jobId the server assigned, so the held map has the job before
                // callback runs.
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
                rules[result.ID] = result
                // Stored first, so listeners find it; the pipe's rules.created is skipped for a rule already held.
                lib.rxbus.core.RxBus.post(RuleUpdated(result.ID))
            }
            callback?.invoke(result)
        }
    }

    fun deleteGroup(group: Group, callback: (() -> Unit)? = null) {
        val endpoint = "/dvr/groups/${group.encodedId}"
        val url = baseUrl + endpoint

        // The held group is removed whenever the request completes; the result and error are not
        // checked. values.remove drops one entry whose value equals group.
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
        // Unlike the single-ID deleteRule further down, this overload refetches the full rule
        // list, so callback runs only after that list is stored.
        val endpoint = "/dvr/rules/${rule.ID}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 3, url = url) { _, _ -> fetchRules(callback) }
    }

    fun deleteRecording(recording: Recording, callback: (() -> Unit)? = null) {
        // The held recording is removed whenever the request completes. deletedRecordings is not
        // refreshed here, so the trash shows the recording only after fetchDeletedRecordings runs.
        val endpoint = "/dvr/files/${recording.recordingId}"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 3, url = url) { _, _ ->
            recordings.remove(recording.recordingId)
            callback?.invoke()
        }
    }

    fun permanentlyDeleteRecording(recording: Recording, callback: (() -> Unit)? = null) {
        // Removes the entry only from deletedRecordings; recordings is untouched.
        val endpoint = "/dvr/files/${recording.recordingId}/permanently_delete"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ ->
            deletedRecordings.remove(recording.recordingId)
            callback?.invoke()
        }
    }

    fun undeleteRecording(recording: Recording, callback: (() -> Unit)? = null) {
        // Only the trash list is refetched. The restored recording reaches recordings through a
        // files refetch or a pipe event.
        val endpoint = "/dvr/files/${recording.recordingId}/undelete"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> fetchDeletedRecordings(callback) }
    }

    fun setJobSkipped(job: Job, skip: Boolean, callback: (() -> Unit)?) {
        // The skip and update job writes both refetch the whole job list, so callback runs once
        // the new list is stored.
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
        // The trash list is refetched after emptying, so callback sees whatever the server still
        // keeps.
        val endpoint = "/dvr/trash/empty"
        val url = baseUrl + endpoint

        apiRequest<Any>(method = 2, url = url) { _, _ -> fetchDeletedRecordings(callback) }
    }

    // endregion

    // region Settings

    fun applyKidsMode() {
        // Children's groups not yet in kids mode are switched first. The movie pass then returns
        // early when there is no movies group, leaving the group changes in place.
        nonKidsGroups
                .filter { it.isChildren() }
                .forEach { it.setVisibilityMode(ChannelAudience.KIDS) }

        val kidsList = movieRecordings?.filter { it.isChildren } ?: return
        for (recording in kidsList) {
            recording.setVisibilityMode(ChannelAudience.KIDS)
        }
    }

    internal fun applyDefaultChannelCollections() {
        // Runs after each registration. When the server does send this setting, applySetting has
        // already stored its list.
        if (!hasServerSideSetting("serverside.channelcollections")) {
            AppSettings.serverChannelCollections = listOf()
        }
    }

    internal fun applySetting(key: String, value: String) {
        // Boolean settings are on only for the exact text true; True, 1 or yes all turn the option
        // off. Numeric settings that do not parse as Int return early and keep the old value, so a
        // wifi bitrate of abc leaves the stored bitrate unchanged. Unknown keys are ignored.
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
            "general.showfavoritesfilter" -> AppSettings.isShowFavoritesFilter = value == true.toString()
            "general.showallchannelsfilter" -> AppSettings.isShowAllChannelsFilter = value == true.toString()
            "general.showguidefilters" -> AppSettings.isShowGuideFilters = value == true.toString()
            "general.showonnowfilters" -> AppSettings.isShowOnNowFilter = value == true.toString()
            "general.showhdchannelsfilter" -> AppSettings.isShowHdFilter = value == true.toString()
            "general.quickguidefilter" -> AppSettings.quickGuideFilter = value
            "general.channelsurfingfilter" -> AppSettings.channelSurfFilter = value
            "playback.pip.automatic" -> {
                // Unknown values, including an empty one, turn automatic picture-in-picture off by
                // storing an empty string.
                AppSettings.player_auto_pip = when (value) {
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
                // default is stored as an empty string; any other sort name is stored as given.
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
                AppSettings.setTunerSharing(value == true.toString())
            }
            "general.kidsonlymodeenabled" -> AppSettings.isKidsOnlyMode = value == true.toString()
            "library.kidssectionenabled" -> AppSettings.isKidsSection = value == true.toString()
            "general.kioskmodeenabled" -> AppSettings.setKioskMode(value == true.toString())

            "player.commskipstyle" -> {
                AppSettings.commSkipStyle = value
            }
            "player.resumestyle" -> {
                AppSettings.resumeStyle = value
            }
            "playback.autoplay.includewatchedepisodes" -> {
                AppSettings.setAutoplayWatchedEpisodes(value == true.toString())
            }
            "playback.autoplay.includewatchedkidsepisodes" -> {
                AppSettings.setAutoplayWatchedKidsEpisodes(value == true.toString())
            }
            "playback.shuffle.includewatchedepisodes" -> {
                AppSettings.isShuffleWatchedEpisodes = value == true.toString()
            }
            "playback.shuffle.includewatchedkidsepisodes" -> {
                AppSettings.isShuffleWatchedKidsEpisodes = value == true.toString()
            }
            "player.continuousplayback" -> {
                AppSettings.setContinuousPlayback(value == true.toString())
            }
            "library.browsebydecade" -> AppSettings.isEnhancedDecade = value == true.toString()
            "library.browsebygenre" -> AppSettings.isEnhancedGenre = value == true.toString()
            "library.browsebyfolder" -> AppSettings.isEnhancedFolder = value == true.toString()
            "library.libraryfeaturesenabled" -> AppSettings.isEnhancedLibrary = value == true.toString()
            "library.airingdisplayorder" -> AppSettings.airingOrder = if (value == "order.descending") "newest" else "oldest"
            "library.allowdeletionforsourcetype" -> {
                AppSettings.deletionPolicy = value
            }
            "serverside.channelcollections" -> {
                // Splits on commas without trimming. a,b gives a and b; a, b gives a and b with a
                // leading space; an empty value gives a list holding one empty string.
                AppSettings.serverChannelCollections = value.split(",")
            }

            "remote.seek.back.duration" -> AppSettings.setRemoteSeekBack(value.toIntOrNull() ?: return)
            "remote.sports.seek.back.duration" -> AppSettings.sportsSeekBack = value.toIntOrNull() ?: return
            "remote.movies.seek.back.duration" -> AppSettings.moviesSeekBack = value.toIntOrNull() ?: return
            "remote.seek.forward.duration" -> AppSettings.setRemoteSeekForward(value.toIntOrNull() ?: return)
            "remote.sports.seek.forward.duration" -> AppSettings.sportsSeekForward = value.toIntOrNull() ?: return
            "remote.movies.seek.forward.duration" -> AppSettings.moviesSeekForward = value.toIntOrNull() ?: return
            "remote.shortcut.f1",
            "remote.shortcut.f2",
            "remote.shortcut.f3",
            "remote.shortcut.f4" -> {
                // The four shortcut keys are stored under their own setting names, with the raw
                // value.
                AppSettings.putString(key, value)
            }

            else -> {
            }
        }
    }

    // endregion

    /** Update rule. */
    private suspend fun updateRuleRequest(
        verb: String, url: String, acceptHeader: Boolean, body: ByteArray?,
        timeout: Double, useMoshi: Boolean, uri: String, callback: (() -> Unit)?
    ) {
        // Sends verb to url with an optional JSON body, then passes the response channel to the
        // package-level function of the same name on Dispatchers.Default. Every failure path logs
        // and runs callback on the main thread.
        try {
            val client = NetworkConfig.getHttpClient()

            val statement = client.request<HttpStatement> {

                method = HttpMethod.parse(verb)
                url(url)

                // Decodable
                if (acceptHeader) header("Accept", "application/json")

                // Encodable
                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }

                // Timeout to fetch each request
                timeout {
                    // The connect timeout is fixed at 5 s, and timeout is in seconds. For example,
                    // 10.0 gives 10,000 ms for the whole request and for socket silence.
                    connectTimeoutMillis = 5000
                    requestTimeoutMillis = (timeout * 1000).toLong()
                    socketTimeoutMillis = (timeout * 1000).toLong()
                }
            }

            statement.execute { response ->
                val channel = response.receive<ByteReadChannel>()

                try {
                    withContext(Dispatchers.Default) {
                        com.lanrivik.android.dvr.updateRuleRequest(channel, useMoshi, response, this@Client, callback)
                    }

                } catch (e: JsonDataException) { // Moshi
                    withContext(Dispatchers.Main) {
                        val errString = "Rule update error ($verb $uri): $e"
                        log(tag, errString)
                        callback?.invoke()
                    }

                } catch (e: JsonParseException) { // Gson
                    withContext(Dispatchers.Main) {
                        val error = ParseError(e)
                        val errString = "Rule update error: $error"
                        log(tag, errString)
                        callback?.invoke()
                    }

                } catch (throwable: Throwable) {
                    withContext(Dispatchers.Main) {
                        val errString = "Rule update error: $throwable"
                        log(tag, errString)
                        callback?.invoke()
                    }
                }
            }

        } catch (throwable: Throwable) {
            withContext(Dispatchers.Main) {
                val errString = "Rule update error: $throwable"
                log(tag, errString)
                callback?.invoke()
            }
        }
    }

    /**
     * The class's full name, com.lanrivik.android.dvr.Client, used as the log tag by
     * updateRulePaused and by the host-based makeRequest.
     */
    private val logTag: String = Client::class.java.name

    /**
     * Optional host prefix for the host-based makeRequest and for requestUpdateRules. It is
     * separate from baseUrl and starts as null.
     */
    var host: String? = null

    // Pause or resume a given rule
    fun updateRulePaused(rule: Rule, paused: Boolean, callback: (() -> Unit)? = null) {
        // The body sets only the Paused field, for example {"Paused":true}. On success only that
        // field is copied onto the passed rule, and callback runs on success and error alike.
        val body = "{\"Paused\":$paused}".toByteArray()

        makeRequest<Rule>(
            "PUT",
            "/dvr/rules/${rule.ID}",
            body,
            onSuccess = { updated ->
                if (updated != null) {
                    rule.Paused = updated.Paused
                }
                callback?.invoke()
            },
            onError = { e ->
                logMessage(logTag, "Rule update paused error: $e")
                callback?.invoke()
            }
        )
    }

    // Update a rule
    fun requestUpdateRules(rule: Rule, callback: ((Rule?) -> Unit)?) {
        // Returns without sending a request, and without calling callback, when host is null.
        val host = host ?: return

        // The rule is serialized with the shared Moshi instance and sent whole as the body.
        val body = sharedMoshi.adapter(Rule::class.java).toJson(rule).toByteArray()

        makeGsonRequest<Rule>(
            "PUT",
            "$host/dvr/rules/${rule.ID}",
            body,
            moshi = true,
            onSuccess = { callback?.invoke(it) },
            onError = { callback?.invoke(null) }
        )
    }

    // Perform an HTTP request against the host and deliver the parsed JSON response on the main thread
    private inline fun <reified T> makeRequest(
        verb: String,
        uri: String,
        body: ByteArray? = null,
        timeout: Double = 10.0,
        acceptHeader: Boolean = true,
        moshi: Boolean = true,
        crossinline onSuccess: (T?) -> Unit,
        crossinline onError: (Throwable) -> Unit
    ) {
        var url = uri
        val currentHost = host
        if (currentHost != null) {
            url = currentHost + uri
        }

        // Launched on GlobalScope's default dispatcher, so it is tied to no screen's lifetime.
        // Results reach onSuccess or onError on the main thread.
        GlobalScope.launch {
            try {
                // Build our request
                com.lanrivik.android.util.httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(url)
                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    timeout {
                        connectTimeoutMillis = 5000L
                        requestTimeoutMillis = (timeout * 1000L).toLong()
                        socketTimeoutMillis = (timeout * 1000L).toLong()
                    }
                }.execute {
                    val channel = it.receive<ByteReadChannel>()
                    try {
                        withContext(Dispatchers.Default) {
                            val json = withContext(Dispatchers.IO) {
                                val stream = channel.toInputStream()
                                // moshi picks the parser. The Gson branch decodes with the
                                // response charset, or UTF-8, through a 128 KiB buffer.
                                if (moshi) {
                                    sharedMoshi.adapter(T::class.java).fromJson(stream.source().buffer())
                                } else {
                                    Gson().fromJson(
                                        channel.toInputStream().reader(it.charset() ?: Charsets.UTF_8).buffered(131072),
                                        T::class.java
                                    )
                                }
                            }
                            withContext(Dispatchers.Main) {
                                onSuccess(json)
                            }
                        }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logMessage(logTag, "Invalid JSON from $verb $uri: $e")
                            onError(e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) {
                            onError(e)
                        }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) {
                            onError(e)
                        }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        }
    }

    /**
     * Sends the request and ignores both the body and the status. callback runs on the main thread
     * once the response arrives or any exception is caught, so it signals completion, not success.
     */
    suspend fun refreshRules(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        callback: () -> Unit
    ) {
        try {
            val statement = NetworkConfig.httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }
                // timeout is given in seconds
                timeout {
                    connectTimeoutMillis = 5000L
                    requestTimeoutMillis = (timeout * 1000L).toLong()
                    socketTimeoutMillis = (timeout * 1000L).toLong()
                }
            }
            statement.execute {
                withContext(Dispatchers.Main) {
                    callback()
                }
            }
        } catch (exception: Throwable) {
            withContext(Dispatchers.Main) {
                callback()
            }
        }
    }

    /**
     * Reads an array of SearchGroup and answers callback on the main thread on every path: the
     * parsed list, an empty list for a null body, or an empty list for any failure.
     */
    suspend fun browseGroups(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        uri: String,
        callback: (List<SearchGroup>) -> Unit
    ) {
        try {
            val statement = NetworkConfig.httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }
                // timeout is given in seconds
                timeout {
                    connectTimeoutMillis = 5000L
                    requestTimeoutMillis = (timeout * 1000L).toLong()
                    socketTimeoutMillis = (timeout * 1000L).toLong()
                }
            }
            statement.execute { response ->
                try {
                    val channel = response.receive<ByteReadChannel>()
                    coroutineScope {
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (moshi) {
                                NetworkConfig.moshi.adapter(Array<SearchGroup>::class.java)
                                    .fromJson(stream.source().buffer())
                            } else {
                                val reader = channel.toInputStream()
                                    .reader(response.charset() ?: Charsets.UTF_8)
                                    .buffered(131072)
                                Gson().fromJson(reader, Array<SearchGroup>::class.java)
                            }
                        }
                        withContext(Dispatchers.Main) {
                            callback(json?.toList() ?: emptyList())
                        }
                    }
                } catch (e: JsonDataException) {
                    withContext(Dispatchers.Main) {
                        logError("HTTP", "parse error during $verb $uri", e)
                        logMessage(tag, "Group browse error: $e")
                        callback(emptyList())
                    }
                } catch (e: JsonParseException) {
                    withContext(Dispatchers.Main) {
                        val error = ParseError(e)
                        logMessage(tag, "Group browse error: $error")
                        callback(emptyList())
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        logMessage(tag, "Group browse error: $e")
                        callback(emptyList())
                    }
                }
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                logMessage(tag, "Group browse error: $e")
                callback(emptyList())
            }
        }
    }

    // [START refreshStatus]
    // Written from its one caller: runs block with the response of method on baseUrl + uri.
    private suspend fun safeFetchApi(method: Int, uri: String, block: suspend (HttpResponse) -> Unit) =
        NetworkConfig.httpClient.request<HttpStatement> {
            // The integer method code goes through NetworkConfig.successMethod to a verb name that
            // HttpMethod.parse reads.
            this.method = HttpMethod.parse(NetworkConfig.successMethod(method))
            url(baseUrl + uri)
            header("Accept", "application/json")
        }.execute { block(it) }

    /**
     * Unlike fetchStatus, this path sets status to null on any failure, which turns isDvrEnabled
     * false until a later status read succeeds.
     */
    private suspend fun refreshStatus(callback: () -> Unit) {
        val uri = "/api/v1/status"
        try {
            safeFetchApi(com.android.volley.Request.Method.GET, uri) { response ->
                StatusResponseHandler(false, "GET", uri, callback).invoke(response)
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                StatusFailureHandler(e, callback).invoke()
            }
        }
    }

    /**
     * Handles one status response. The body is parsed with Moshi or Gson as moshi selects. Each
     * failure kind is logged differently but ends the same way: status null and callback run on
     * the main thread.
     */
    internal inner class StatusResponseHandler(private val moshi: Boolean, private val verb: String, private val uri: String, private val callback: () -> Unit) {
        suspend operator fun invoke(response: HttpResponse) {
            val channel = response.call.receive<ByteReadChannel>()

            try {
                withContext(Dispatchers.Default) {
                    StatusBodyReader(channel, moshi, response, callback).invoke()
                }
            } catch (e: JsonDataException) {
                withContext(Dispatchers.Main) {
                    StatusParseErrorHandler().invoke(e, callback)
                }
            } catch (e: JsonParseException) {
                withContext(Dispatchers.Main) {
                    StatusJsonErrorHandler().invoke(e, callback)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    StatusThrowableHandler().invoke(e, callback)
                }
            }
        }

        private inner class StatusBodyReader(private val channel: ByteReadChannel, private val moshi: Boolean, private val response: HttpResponse, private val callback: () -> Unit) {

            suspend operator fun invoke() {
                val body = withContext(Dispatchers.IO) {
                    StatusJsonParser(channel, moshi, response).parse()
                }

                // status is assigned before callback runs, so the callback already sees the new
                // value.
                withContext(Dispatchers.Main) {
                    status = body
                    callback()
                }
            }
        }

        /**
         * The three status error handlers differ only in what they log. Each clears status and
         * then runs callback.
         */
        private inner class StatusParseErrorHandler() {
            operator fun invoke(e: JsonDataException, callback: () -> Unit) {
                logException("HTTP", "parse error during $verb $uri", e)
                logMessage(tag, "Status error: $e")
                status = null
                callback()
            }
        }

        private inner class StatusJsonErrorHandler() {
            operator fun invoke(e: JsonParseException, callback: () -> Unit) {
                val err = ParseError(e)
                logMessage(tag, "Status error: $err")
                status = null
                callback()
            }
        }

        private inner class StatusThrowableHandler() {
            operator fun invoke(e: Throwable, callback: () -> Unit) {
                logMessage(tag, "Status error: $e")
                status = null
                callback()
            }
        }
    }

    /**
     * For failures thrown before a response is handled, such as connect errors. The outcome is the
     * same as for the parse failures.
     */
    internal inner class StatusFailureHandler(private val e: Throwable, private val callback: () -> Unit) {
        suspend operator fun invoke() {
            logMessage(tag, "Status error: $e")
            status = null
            callback()
        }
    }
    // [END refreshStatus]

    val TAG = "Client"

    /**
     * Fetches a recording array from baseUrl plus uri with ktor's default GET and hands it to
     * callback on the main thread. The recordings map is not written. Any failure is logged and
     * reported as null.
     */
    fun recordings(uri: String, timeout: Double, moshi: Boolean, callback: ((Array<Recording>?) -> Unit)?) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    url(baseUrl + uri)
                    this.timeout {
                        connectTimeoutMillis = 5000L
                        requestTimeoutMillis = (timeout * 1000L).toLong()
                        socketTimeoutMillis = (timeout * 1000L).toLong()
                    }
                }.execute {
                    val channel = it.receive<ByteReadChannel>()
                    withContext(Dispatchers.IO) {
                        // Parse the response body with Moshi or Gson, as requested
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (moshi) {
                                NetworkConfig.getMoshi()
                                    .adapter(Array<Recording>::class.java)
                                    .fromJson(stream.source().buffer())
                            } else {
                                Gson().fromJson(
                                    channel.toInputStream().reader(it.charset() ?: Charsets.UTF_8).buffered(131072),
                                    Array<Recording>::class.java
                                )
                            }
                        }
                        withContext(Dispatchers.Main) {
                            callback?.invoke(json)
                        }
                    }
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    log(TAG, "Error fetching recordings: $t")
                    callback?.invoke(null)
                }
            }
        }
    }

    /**
     * Unlike createJob(job), this overload only hands the decoded job to callback; the jobs map is
     * not updated. Every failure reports null on the main thread.
     */
    fun createJob(
        verb: String,
        uri: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        callback: ((data: Job?) -> Unit)?
    ) {
        var url = baseUrl + uri
        GlobalScope.launch(Dispatchers.IO) {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    this.method = HttpMethod.parse(verb)
                    this.url(url)
                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    this.timeout {
                        connectTimeoutMillis = 5000L
                        requestTimeoutMillis = (timeout * 1000L).toLong()
                        socketTimeoutMillis = (timeout * 1000L).toLong()
                    }
                }.execute { response ->
                    val channel = response.receive<ByteReadChannel>()
                    try {
                        withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            val job = if (moshi) {
                                NetworkConfig.getMoshi()
                                    .adapter(Job::class.java)
                                    .fromJson(stream.source().buffer())
                            } else {
                                Gson().fromJson(
                                    stream.reader(response.charset() ?: Charsets.UTF_8).buffered(),
                                    Job::class.java
                                )
                            }
                            withContext(Dispatchers.Main) {
                                callback?.invoke(job)
                            }
                        }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            log(TAG, "Job create error: $verb $uri: $e")
                            callback?.invoke(null)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) {
                            log(TAG, "Job create error: $e")
                            callback?.invoke(null)
                        }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) {
                            log(TAG, "Job create error: $e")
                            callback?.invoke(null)
                        }
                    }
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    log(TAG, "Job create error: $t")
                    callback?.invoke(null)
                }
            }
        }
    }

  @OptIn(DelicateCoroutinesApi::class)
  fun fetchRecordings(
    host: String,
    port: Int,
    useSSL: Boolean = false,
    timeout: Double = 30.0,
    callback: (List<Recording>?) -> Unit,
  ) {
    val url = "${if (useSSL) "https" else "http"}://$host:$port/dvr/recordings/all"

    GlobalScope.launch {
      // Sent with no Accept header, no body and moshi false, so the answer is parsed with Gson.
      FetchRecordings.Request(url, false, null, timeout, false, url, this@Client, callback)
        .run()
    }
  }

    // Create
  @OptIn(DelicateCoroutinesApi::class)
  fun createRule(
    host: String,
    port: Int,
    useSSL: Boolean = false,
    timeout: Double = 30.0,
    recording: Recording,
    callback: (Rule?) -> Unit,
  ) {
    // Built from host and port rather than baseUrl, as in fetchRecordings. The recording is
    // serialized with Moshi and sent as the PUT body.
    val uri = "/dvr/create"
    val url = "${if (useSSL) "https" else "http"}://$host:$port$uri"

    val moshi = NetworkConfig.moshi
    val recordingAdapter = moshi.adapter(Recording::class.java)

    val ok = recordingAdapter
      .toJson(recording)
      .toByteArray()

    GlobalScope.launch {
      CreateRuleRequest(
        verb = "PUT",
        url = url,
        acceptHeader = true,
        body = ok,
        timeout = timeout,
        moshi = true,
        uri = uri,
        client = this@Client,
        callback = callback
      ).run()
    }
  }

  /**
   * Runs the PUT for the createRule overload above and reports the decoded rule, or null on any
   * failure, to callback on the main thread. The rules map is not touched.
   */
  private class CreateRuleRequest(
    private val verb: String,
    private val url: String,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val client: Client,
    private val callback: (Rule?) -> Unit,
  ) {
    suspend fun run() {
      try {
        val ktorClient = NetworkConfig.httpClient
        val statement = ktorClient.request<HttpStatement> {
          method = HttpMethod.parse(this@CreateRuleRequest.verb)
          url(this@CreateRuleRequest.url)

          if (this@CreateRuleRequest.acceptHeader) {
            header("Accept", "application/json")
          }

          this@CreateRuleRequest.body?.let {
            header("Content-Type", "application/json")
            this.body = it
          }

          timeout {
            connectTimeoutMillis = 5000L
            requestTimeoutMillis = (this@CreateRuleRequest.timeout * 1000L).toLong()
            socketTimeoutMillis = (this@CreateRuleRequest.timeout * 1000L).toLong()
          }
        }

        // The response channel is read inside execute. Parse failures are sorted by type into the
        // ParseRuleResponse handlers, which run on the main thread.
        statement.execute { response ->
          val channel = response.receive<ByteReadChannel>()

          try {
            withContext(Dispatchers.Default) {
              ParseRuleResponse.ReadRuleResponse.read(channel, moshi, response, callback, client)
            }
          } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
              ParseRuleResponse.LogJsonParseError.log(verb, uri, e, client, callback)
            }
          } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
              ParseRuleResponse.LogGsonParseError.log(e, client, callback)
            }
          } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
              ParseRuleResponse.RuleCreateErrorHandler.handle(e, client, callback)
            }
          }
        }
      } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
          ParseRuleResponse.RuleRequestErrorHandler.handle(e, client, callback)
        }
      }
    }
  }

  /**
   * Groups the rule reader and four error handlers. Every handler logs the same message under
   * client.tag and calls back with null, so callers see only a rule or null.
   */
  private class ParseRuleResponse {
    class ReadRuleResponse {
      companion object {
        suspend fun read(
          channel: ByteReadChannel,
          moshi: Boolean,
          response: HttpResponse,
          callback: (Rule?) -> Unit,
          client: Client,
        ) {
          if (moshi) {
            val ruleJsonAdapter =
              NetworkConfig.moshi.adapter(Rule::class.java)

            val rule = ruleJsonAdapter.fromJson(channel.toInputStream().source().buffer())

            withContext(Dispatchers.Main) {
              callback(rule)
            }
          } else {
            val gson = Gson()

            val charset = response.charset() ?: Charsets.UTF_8
            // 128 KiB read buffer
            val rule = gson.fromJson(
              channel.toInputStream().reader(charset).buffered(131072),
              Rule::class.java
            )

            withContext(Dispatchers.Main) { callback(rule) }
          }
        }
      }
    }

    object RuleRequestErrorHandler {
      fun handle(
        e: Throwable,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }

    object RuleCreateErrorHandler {
      fun handle(
        e: Throwable,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }

    object LogJsonParseError {
      fun log(
        verb: String,
        uri: String,
        e: JsonDataException,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }

    object LogGsonParseError {
      fun log(
        e: JsonParseException,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }
  }

  /**
   * Runs the fetchRecordings request. The parsed recordings, or null, reach callback on the main
   * thread.
   */
  private class FetchRecordings {
    class Request(
      private val url: String,
      private val acceptHeader: Boolean,
      private val body: ByteArray?,
      private val timeout: Double,
      private val moshi: Boolean,
      private val uri: String,
      private val client: Client,
      private val callback: (List<Recording>?) -> Unit,
    ) {
      suspend fun run() {
        try {
          val ktorClient = NetworkConfig.httpClient
          val statement = ktorClient.request<HttpStatement> {
            url(this@Request.url)

            if (this@Request.acceptHeader) {
              header("Accept", "application/json")
            }

            this@Request.body?.let {
              header("Content-Type", "application/json")
              this.body = it
            }

            timeout {
              connectTimeoutMillis = 5000L
              requestTimeoutMillis = (this@Request.timeout * 1000L).toLong()
              socketTimeoutMillis = (this@Request.timeout * 1000L).toLong()
            }
          }

          statement.execute { response ->
            val channel = response.receive<ByteReadChannel>()

            try {
              withContext(Dispatchers.Default) {
                // asList wraps the parsed array without copying it; a null body gives a null list.
                ParseRecordings.ReadRecordings.ReadRecordingsJson(channel, moshi, response).read().also {
                  withContext(Dispatchers.Main) { callback(it?.asList()) }
                }
              }
            } catch (e: Throwable) {
              // All three failure kinds end in a log line and callback(null) on the main thread.
              when (e) {
                is JsonDataException -> withContext(Dispatchers.Main) {
                  LogJsonParseError.log(
                    client,
                    e,
                    callback
                  )
                }

                is JsonParseException -> withContext(Dispatchers.Main) {
                  LogGsonParseError.log(
                    client,
                    e,
                    callback
                  )
                }

                else -> withContext(Dispatchers.Main) {
                  RuntimeErrorHandler.handle(
                    client,
                    e,
                    callback
                  )
                }
              }
            }
          }
        } catch (e: Throwable) {
          withContext(Dispatchers.Main) { RequestError.log(client, e, callback) }
        }
      }
    }

    object LogJsonParseError {
      fun log(
        client: Client,
        e: JsonDataException,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Rule fetch error: $e")
        callback(null)
      }
    }

    object RequestError {
      fun log(
        client: Client,
        e: Throwable,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Request error: $e")
        callback(null)
      }
    }

    object LogGsonParseError {
      fun log(
        client: Client,
        e: JsonParseException,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Rule fetch error: $e")
        callback(null)
      }
    }

    object RuntimeErrorHandler {
      fun handle(
        client: Client,
        e: Throwable,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Rule fetch runtime error: $e")
        callback(null)
      }
    }

    private class ParseRecordings {
      class ReadRecordings {
        class ReadRecordingsJson(
          private val channel: ByteReadChannel,
          private val moshi: Boolean,
          private val response: HttpResponse,
        ) {
          suspend fun read(): Array<Recording>? {
            val stream = channel.toInputStream()
            return if (moshi) {
              val rulesJsonAdapter: JsonAdapter<Array<Recording>> =
                NetworkConfig.moshi.adapter(Array<Recording>::class.java)
              rulesJsonAdapter.fromJson(stream.source().buffer())
            } else {
              val gson = Gson()
              // 128 KiB read buffer
              gson.fromJson(
                channel.toInputStream()
                  .reader(response.charset() ?: Charsets.UTF_8)
                  .buffered(131072),
                Array<Recording>::class.java
              )
            }
          }
        }
      }
    }
  }

    /**
     * Read from ChannelsApp.instance on each access; used for the toasts below.
     */
    private val context: Context get() = ChannelsApp.instance

    // Written from its one caller, like the other body parsers here.
    private fun parseVirtualDevice(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse): Device? {
        val stream = channel.toInputStream()
        return if (moshi) NetworkConfig.moshi.adapter(Device::class.java).fromJson(stream.source().buffer())
        else Gson().fromJson(stream.reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Device::class.java)
    }

    /** Puts a device the DVR serves into HdhrDiscovery.devices, as reachable through the DVR. */
    private fun registerDevice(device: Device) {
        // Keeps the local-availability flag of the device already stored under this ID, or false
        // for a new ID. The next step marks the device as reachable through the DVR.
        device.isAvailableLocally =
            HdhrDiscovery.devices[device.deviceID]?.isAvailableLocally ?: false
        device.isAvailableViaDVR = true

        // Points each channel back at its device; getChannelStreamUrl reads that link to pick the
        // device ID for the stream path.
        device.channels.forEach {
            it.device = device
        }

        // Replaces any earlier object stored for this ID. The channel-state migration then runs on
        // the device now stored.
        HdhrDiscovery.devices[device.deviceID] = device
        device.createDeviceDataSource().migrateChannelStates()
    }

    private suspend fun refreshVirtualDevice(
        response: HttpResponse,
        verb: String,
        uri: String,
        moshi: Boolean,
        callback: (Device?) -> Unit
    ) {
        // On the main thread the device is registered and passed to callback. A null body gives
        // callback(null) without registering. The three failure paths show a toast and do not call
        // callback.
        val channel = response.receive<ByteReadChannel>()
        try {
            withContext(Dispatchers.Default) {
                val device = withContext(Dispatchers.IO) {
                    parseVirtualDevice(channel, moshi, response)
                }

                withContext(Dispatchers.Main) {
                    if (device == null) {
                        callback.invoke(null)
                        return@withContext
                    }

                    registerDevice(device)

                    callback.invoke(device)
                }
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                logError("HTTP", "parse error during ${verb} ${uri}", e)
                showToast(context, "Virtual device error: ${e}")
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                val parseError = ParseError(e)
                showToast(context, "Virtual device error: ${parseError}")
            }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                showToast(context, "Virtual device error: ${t}")
            }
        }
    }

  /**
   * Sends the job request and reads the body through ChannelParseRun without using the result.
   * callback runs on the main thread on success and on every failure. Neither job nor client.jobs
   * is changed here.
   */
  class DeleteJobRequest(
    private val verb: String,
    private val url: String,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    suspend operator fun invoke() {
      try {
        val c = NetworkConfig.httpClient

        val statement = c.request<HttpStatement> {
          this.method = HttpMethod.parse(verb)
          this.url(this@DeleteJobRequest.url)

          if (acceptHeader) {
            header("Accept", "application/json")
          }

          val requestBody = this@DeleteJobRequest.body
          if (requestBody != null) {
            header("Content-Type", "application/json")
            this.body = requestBody
          }

          this.timeout(TimeoutConfig(this@DeleteJobRequest.timeout))
        }
        statement.execute { response ->
          DeleteJobResponseHandler(moshi, verb, uri, client, job, callback).handle(response)
        }
      } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
          DeleteJobErrorLogger(e, client, callback).log()
        }
      }
    }
  }

  // Connect timeout is fixed at five seconds; request and socket timeouts follow the given seconds.
  class TimeoutConfig(private val seconds: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    /**
     * For example, 2.5 seconds gives 2,500 ms for the request and socket timeouts; connect stays
     * at 5,000 ms.
     */
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
      config.connectTimeoutMillis = 5000L
      config.requestTimeoutMillis = (1000 * this.seconds).toLong()
      config.socketTimeoutMillis = (1000 * this.seconds).toLong()
    }
  }

  /**
   * The parsed value is not used. callback runs after parsing succeeds, and each failure goes to a
   * logger that runs callback too.
   */
  class DeleteJobResponseHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    suspend fun handle(response: HttpResponse) {
      val channel = response.receive<ByteReadChannel>()

      try {
        withContext(Dispatchers.Default) {
          ChannelParseRun(channel, moshi, response).parse()
          withContext(Dispatchers.Main) {
            callback?.invoke()
          }
        }
      } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) {
          DeleteJobDataErrorHandler(verb, uri, e, client, job, callback).handle()
        }
      } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) {
          DeleteJobParseErrorHandler(e, client, job, callback).handle()
        }
      } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
          DeleteJobUnknownErrorLogger(e, client, callback).log()
        }
      }
    }
  }

  /**
   * Reads the body as one Recording, with Moshi or, otherwise, with Gson in the response charset
   * or UTF-8.
   */
  class ChannelParseRun(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
  ) {
    fun parse(): Recording? {
      val stream = channel.toInputStream()
      return if (moshi) {
        val b = NetworkConfig.moshi.adapter(Recording::class.java)

        b.fromJson(stream.source().buffer())
      } else {
        with (Gson()) {
          val input = channel.toInputStream()

          fromJson(
            input.reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
            Recording::class.java
          )

        }
      }
    }
  }

  /**
   * The four job-delete error classes each log one line under client.tag and then run callback.
   */
  class DeleteJobDataErrorHandler(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    fun handle() {
      logError(client.tag, "Job delete error: $verb $uri: $e")
      callback?.invoke()
    }
  }

  class DeleteJobParseErrorHandler(
    private val e: JsonParseException,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    fun handle() {
      logError(client.tag, "Job delete error: $e")
      callback?.invoke()
    }
  }

  class DeleteJobErrorLogger(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
  ) {
    fun log() {
      logError(client.tag, "Job delete error: $e")
      callback?.invoke()
    }
  }

  class DeleteJobUnknownErrorLogger(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
  ) {
    fun log() {
      logError(client.tag, "Job delete error: $e")
      callback?.invoke()
    }
  }

    /**
     * Performs delete of a rule; processing results in [onRuleDeleted]
     */
    class DeleteRuleRequestCoroutine(
        private val moshi: Boolean,
        private val verb: String,
        private val uri: String,
        private val client: Client,
        private val callback: (() -> Unit)?
    ) {
        /**
         * Parses on the IO dispatcher, then passes the parse result, client and callback to
         * DeleteRuleResultContinuation on the main thread. Each failure logs under client.tag and
         * runs callback.
         */
        suspend fun invoke(r: HttpResponse) {
            val c = r.call.receive<ByteReadChannel>()
            try {
                withContext(Dispatchers.Default) {
                    // Parse off the main thread, then report on the main thread
                    withContext(Dispatchers.IO) {
                        DeleteRuleParseContinuation(c, moshi, r)
                    }.let {
                        withContext(Dispatchers.Main) {
                            DeleteRuleResultContinuation(it, client, callback)
                        }
                    }
                }
            } catch (e: JsonParseException) {
                withContext(Dispatchers.Main) {
                    val err = ParseError(e)
                    logError(client.tag, "Rule delete error: $err")
                    callback?.invoke()
                }
            } catch (e: JsonDataException) {
                withContext(Dispatchers.Main) {
                    logError("HTTP", "parse error during $verb $uri", e)
                    logError(client.tag, "Rule delete error: $e")
                    callback?.invoke()
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    logError(client.tag, "Rule delete error: $e")
                    callback?.invoke()
                }
            }
        }
    }

    /**
     * Indicates the rule could not be deleted from the DVR server
     */
    class DeleteRuleErrorCoroutine(
        private val error: Throwable,
        private val client: Client,
        private val callback: (() -> Unit)?
    ) {
        /**
         * For failures before any response is read. It logs and runs callback in the caller's
         * context.
         */
        suspend operator fun invoke() {
            logError(client.tag, "Rule delete error: $error")
            callback?.invoke()
        }
    }

    /**
     * Same timeouts as TimeoutConfig: connect fixed at 5 s, request and socket taken from timeout
     * seconds.
     */
    private class TimeoutConfigurator(val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
        override fun invoke(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
            with(timeout) {
                connectTimeoutMillis = 5000

                val timeoutMs = (this@TimeoutConfigurator.timeout * 1000).toLong()
                requestTimeoutMillis = timeoutMs
                socketTimeoutMillis = timeoutMs
            }
        }
    }

    /**
     * The URL is held in a Ref.ObjectRef and read through element when the request is built, so a
     * change to the ref before then changes the target.
     */
    private class UpdateGroupFavoritedRequest(private val verb: String,
                                              private val url: Ref.ObjectRef<String>,
                                              private val acceptHeader: Boolean,
                                              private val body: ByteArray?,
                                              private val timeout: Double,
                                              private val moshi: Boolean,
                                              private val uri: String,
                                              private val group: Group,
                                              private val callback: () -> Unit) {
        suspend operator fun invoke() {
            try {
                val httpClient = NetworkConfig.getHttpClient()
                val statement =
                    httpClient.request<HttpStatement> {
                        method = HttpMethod.parse(verb)
                        url(this@UpdateGroupFavoritedRequest.url.element)
                        if (acceptHeader)
                            header("Accept", "application/json")
                        if (this@UpdateGroupFavoritedRequest.body != null) {
                            header("Content-Type", "application/json")
                            this.body = this@UpdateGroupFavoritedRequest.body
                        }
                        timeout(TimeoutConfigurator(timeout))
                    }

                // The response goes to the favoritedRequestCoroutine extension with group and
                // callback. Any exception from building or running the request goes to
                // favoritedFailureCoroutine on the main thread.
                statement.execute { response ->
                    response.favoritedRequestCoroutine(moshi, verb, uri, group, callback)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    favoritedFailureCoroutine(e, group, callback)
                }
            }
        }
    }

    private class ChannelCollectionsParser(private val channel: ByteReadChannel,
                                           private val moshi: Boolean,
                                           private val response: HttpResponse) {
        operator fun invoke(): Array<ChannelCollection>? {
            val stream = channel.toInputStream()
            // The Moshi branch reads the stream as an array. The Gson branch reads with the
            // response charset, or UTF-8, through a 128 KiB buffer.
            return if (moshi) {
                NetworkConfig.getMoshi().adapter(Array<ChannelCollection>::class.java).fromJson(stream.source().buffer())
            } else {
                val gson = Gson()
                // Fall back to UTF-8 when the response names no charset
                val reader = InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8)
                gson.fromJson(reader.buffered(131072), Array<ChannelCollection>::class.java)
            }
        }
    }

    /**
     * Parses on IO and applies the result on main, where ChannelCollectionsResult replaces the
     * held collections.
     */
    private inner class ChannelCollectionsLoader(private val channel: ByteReadChannel,
                                                 private val moshi: Boolean,
                                                 private val response: HttpResponse,
                                                 private val callback: () -> Unit) {
        suspend operator fun invoke() {
            // Parse off the main thread, then hand the result to the main thread
            val json = withContext(Dispatchers.IO) {
                ChannelCollectionsParser(channel, moshi, response).invoke()
            }
            withContext(Dispatchers.Main) {
                ChannelCollectionsResult(json, callback).invoke()
            }
        }
    }

    private inner class ChannelCollectionsResult(private val json: Any?,
                                                 private val callback: () -> Unit) {
        @Suppress("UNCHECKED_CAST")
        operator fun invoke() {
            val collections = json as Array<ChannelCollection>?
            if (collections == null) {
                // A null array shows a toast reading Collections error: null and keeps the held
                // collections. callback runs in both cases.
                showToast(context, "Collections error: " + null)
            } else {
                // Keyed by slug; if two collections share a slug, the later one in the array wins.
                channelCollections = collections.map { it.slug to it }.toMap().toMutableMap()
                lib.rxbus.core.RxBus.post(DVRChannelCollectionsRefreshed(true))
            }
            callback()
        }
    }

    /**
     * Data errors are logged under the HTTP tag and shown as a toast; callback still runs.
     */
    private inner class ChannelCollectionsDataError(private val verb: String,
                                                    private val uri: String,
                                                    private val e: JsonDataException,
                                                    private val callback: () -> Unit) {
        operator fun invoke() {
            logError("HTTP", "parse error during $verb $uri", e)
            showToast(context, "Collections error: $e")
            callback()
        }
    }

    private inner class ChannelCollectionsParseError(private val e: JsonParseException,
                                                     private val callback: () -> Unit) {
        operator fun invoke() {
            val error = ParseError(e)
            showToast(context, "Collections error: $error")
            callback()
        }
    }

    /**
     * Uses the completion-style makeRequest, so the URL is baseUrl plus the path and the timeout
     * is 3 s. A failure is logged and callback gets null.
     */
    fun refreshDevices(callback: (List<Device>?) -> Unit) {
        makeRequest<List<Device>>("GET", "/api/v1/devices") { devices, e ->
            if (e != null) logError(tag, "Devices error: " + e)
            callback(devices)
        }
    }

    /**
     * Errors are dropped; callback gets the group or null.
     */
    fun getGroup(id: String, callback: (Group?) -> Unit) {
        makeRequest<Group>("GET", "/api/v1/groups/${id}") { group, _ -> callback(group) }
    }

    // Runs the request in the background; the parsed body or the error goes to completion on the main thread.
    private inline fun <reified T : Any> makeRequest(
        verb: String,
        uri: String,
        body: ByteArray? = null,
        timeout: Double = 3.0,
        acceptHeader: Boolean = true,
        moshi: Boolean = true,
        crossinline completion: (T?, Throwable?) -> Unit
    )
    {
        // This overload always builds on baseUrl and ignores host, unlike the onSuccess/onError
        // overload above. It sets no connect timeout.
        var url = baseUrl + uri
        GlobalScope.launch {
            try {
                com.lanrivik.android.util.httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    this.url(url)
                    if (acceptHeader) header("Accept", "application/json")
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    this.timeout {
                        // The default timeout of 3.0 gives 3,000 ms for the request and socket
                        // timeouts.
                        this.requestTimeoutMillis = (timeout * 1000).toLong()
                        this.socketTimeoutMillis = (timeout * 1000).toLong()
                    }
                }.execute { response ->
                    val channel = response.receive<ByteReadChannel>()
                    try {
                        withContext(Dispatchers.IO) {
                            val result = if (moshi) {
                                moshiInstance.adapter(T::class.java).fromJson(channel.toInputStream().source().buffer())
                            } else {
                                Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), T::class.java)
                            }
                            withContext(Dispatchers.Main) {
                                completion(result, null)
                            }
                        }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError(tag, "Invalid JSON for $verb $uri: " + e)
                            completion(null, e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) {
                            completion(null, e)
                        }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) {
                            completion(null, e)
                        }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    completion(null, e)
                }
            }
        }
    }

    class UpdateGroupWatchedRequest(
        private val verb: String,
        private val url: Ref.ObjectRef<String>,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val group: Group,
        private val callback: () -> Unit
    )  {
        /**
         * The response goes to the package-level UpdateGroupWatchedRequest function with group and
         * callback. A failure goes to IgnoreGroupWatchedCancel on the main thread, which is not
         * given callback.
         */
        suspend fun invokeSuspend() {
            try {
                val client = getHttpClient()
                val requestBody = body
                val requestBuilder = HttpRequestBuilder().apply {
                    method = HttpMethod.parse(verb)
                    url(this@UpdateGroupWatchedRequest.url.element)
                    if (acceptHeader) header("Accept", "application/json")
                    if (requestBody != null) {
                        header("Content-Type", "application/json")
                        body = requestBody
                    }
                    timeout(TimeoutConfigurator(timeout))
                }

                val statement = client.request<HttpStatement>(requestBuilder)
                statement.execute { response ->
                    com.lanrivik.android.dvr.UpdateGroupWatchedRequest(response, moshi, verb, uri, group, callback)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    IgnoreGroupWatchedCancel(e)
                }
            }
        }
    }

    class ParseJsonBody(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse
    ) : () -> Recording? {

        /**
         * Reads one Recording, with Moshi from the stream or with Gson using the response charset
         * or UTF-8.
         */
        public override operator fun invoke(): Recording? {
            val stream = channel.toInputStream()
            return if (moshi) {
                getMoshi().adapter(Recording::class.java).fromJson(stream.source().buffer())
            } else {
                val reader = InputStreamReader(
                    channel.toInputStream(),
                    response.charset() ?: Charsets.UTF_8)
                Gson().fromJson(
                    reader.buffered(131072),
                    Recording::class.`java`)
            }
        }
    }

    /**
     * Logs under both the HTTP tag and client.tag, then runs callback.
     */
    class ReportJsonDataError(
        private val verb: String,
        private val uri: String,
        private val e: JsonDataException,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        fun invokeSuspend() {
            logException("HTTP", "parse error during $verb $uri", e)
            log(client.tag, "File $id error: $e")
            callback()
        }
    }

    class RefreshFileCoroutine(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        /**
         * Parses on the IO dispatcher, then stores the recording on the main thread before
         * callback runs.
         */
        suspend fun invokeSuspend() {
            val json = withContext(Dispatchers.IO) {
                ParseJsonBody(channel, moshi, response).invoke()
            }

            withContext(Dispatchers.Main) {
                StoreRecordingCoroutine(json, client, id, callback).invokeSuspend()
            }
        }
    }

    class StoreRecordingCoroutine(
        private val json: Recording?,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        /**
         * Keyed by the ID inside the parsed recording. A held recording is updated in place with
         * copyFrom, so existing references see the change; an unknown one is inserted. A null body
         * is only logged.
         */
        fun invokeSuspend() {
            if (json == null) {
                log(client.tag, "File $id error: $json")
            } else {
                val recordingMap = client.recordings
                val recording = recordingMap.get(json.recordingId)
                if (recording == null) {
                    recordingMap.put(json.recordingId, json)
                } else {
                    recording.copyFrom(json)
                }
            }
            callback()
        }
    }

    class ReportParseError(
        private val e: JsonParseException,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        fun invokeSuspend() {
            val parseError = ParseError(e)
            log(client.tag, "File $id error: $parseError")
            callback()
        }
    }

    /**
     * Sends the request, then reads the answer through ParseJobTask as an array of recordings that
     * replaces client.recordings whole. callback runs on the main thread after that, or after any
     * failure.
     */
    class UpdateJobRequest(
        private val verb: String,
        private val url: String,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val client: Client,
        private val callback: (() -> Unit)? = null,
    ) {

        /**
         * Nested configurer used only by this request: connect 5 s, socket and request taken from
         * timeout seconds.
         */
        class TimeoutConfigurer(private val timeout: Double) {
            fun configureTimeouts(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
                config.connectTimeoutMillis = 5000
                config.socketTimeoutMillis = (timeout * 1000).toLong()
                config.requestTimeoutMillis = (timeout * 1000).toLong()
            }
        }

        suspend operator fun invoke() {
            try {
                val session = NetworkConfig.getHttpClient()
                session.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(this@UpdateJobRequest.url)
                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }
                    if (this@UpdateJobRequest.body != null) {
                        header("Content-Type", "application/json")
                        body = this@UpdateJobRequest.body
                    }
                    // Passes the member function by reference as the timeout block.
                    timeout(TimeoutConfigurer(timeout)::configureTimeouts)
                }.apply {
                    execute { response ->
                        val channel = response.receive<ByteReadChannel>()
                        try {
                            ParseJobTask(channel, moshi, response, client, callback).run()
                        } catch (e: JsonDataException) {
                            withContext(Dispatchers.Main) {
                                ParseJobTask.ParseErrorLogJob(verb, uri, e, client, callback).run()
                            }
                        } catch (e: JsonParseException) {
                            withContext(Dispatchers.Main) {
                                ParseJobTask.ParseErrorJob(e, client, callback).run()
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    logError(client.tag, e.toString())
                    callback?.invoke()
                }
            }
        }
    }

    class ParseJobTask(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse,
        private val client: Client,
        private val callback: (() -> Unit)?,
    ) {
        /**
         * Parses on IO, then applies the result on main.
         */
        suspend fun run() {
            val json = withContext(Dispatchers.IO) { JsonParseJob(channel, moshi, response).run() }
            withContext(Dispatchers.Main) { RecordingsUpdateJob(json, client, callback).run() }
        }

        class JsonParseJob(
            private val channel: ByteReadChannel,
            private val moshi: Boolean,
            private val response: HttpResponse,
        ) {
            fun run(): Array<Recording>? {
                val stream = channel.toInputStream()
                return if (moshi) {
                    NetworkConfig.getMoshi().adapter(Array<Recording>::class.java).fromJson(stream.source().buffer())
                } else {
                    Gson().fromJson(
                        channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
                        Array<Recording>::class.java,
                    )
                }
            }
        }

        class RecordingsUpdateJob(
            private val json: Array<Recording>?,
            private val client: Client,
            private val callback: (() -> Unit)?,
        ) {
            fun run() {
                if (json == null) {
                    logError(client.tag, "Files error: $json")
                } else {
                    // If two recordings share an ID, the later one in the array is kept.
                    val newRecordings = json!!.associateBy( { it.recordingId }, { it })
                    client.recordings = ConcurrentHashMap(newRecordings)
                }
                callback?.invoke()
            }
        }

        class ParseErrorJob(
            private val e: JsonParseException,
            private val client: Client,
            private val callback: (() -> Unit)?,
        ) {
            fun run() {
                val parseError = ParseError(e)
                logError(client.tag, "Files error: $parseError")
                callback?.invoke()
            }
        }

        /**
         * JsonDataException is logged twice: with its stack under the HTTP tag, and as a line
         * under client.tag.
         */
        class ParseErrorLogJob(
            private val verb: String,
            private val uri: String,
            private val e: JsonDataException,
            private val client: Client,
            private val callback: (() -> Unit)?,
        ) {
            fun run() {
                logError("HTTP", "parse error during $verb $uri", e)
                val parseError = e
                logError(client.tag, "Files error: $parseError")
                callback?.invoke()
            }
        }
    }

    /**
     * Client-level configurer used by updateJobSkippedRequest. It is a different class from the
     * one of the same name nested in UpdateJobRequest.
     */
    private class TimeoutConfigurer(private val timeout: Double) :
        (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
        override fun invoke(timeoutConfig: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
            with(timeoutConfig) {
                connectTimeoutMillis = 5000L
                requestTimeoutMillis = (timeout * 1000L).toLong()
                socketTimeoutMillis = (timeout * 1000L).toLong()
            }
        }
    }

    // Type tokens for the generic types the HTTP client produces and reads.
    private val groupResponseType = typeInfo<HttpStatement>()
    private val channelResponseType = typeInfo<ByteReadChannel>()

    /**
     * Builds the statement directly from a request builder and the shared client. The answer is
     * only checked to be JSON. callback runs on the main thread afterwards, and on any failure
     * after the stack trace is printed.
     */
    private suspend fun updateJobSkippedRequest(verb: String, url: Ref.ObjectRef<String>, acceptHeader: Boolean, body: ByteArray?, timeout: Double, moshi: Boolean, uri: String, callback: (() -> Unit)?) {
        try {
            val client = NetworkConfig.httpClient

            val request = HttpRequestBuilder().apply {
                method = HttpMethod.Companion.parse(verb)
                url(url.element)

                if (acceptHeader) header("Accept", "application/json")

                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }

                this.timeout(TimeoutConfigurer(timeout))
            }

            val statement = HttpStatement(request, client)
            statement.execute(JobUpdateRequestCoroutine(moshi, verb, uri, this, callback))
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) { ThrowableLogCoroutine(e, this@Client, callback) }
        }
    }

    private fun JobUpdateRequestCoroutine(
        moshi: kotlin.Boolean,
        verb: kotlin.String,
        uri: kotlin.String,
        client: Client,
        callback: (() -> Unit)?
    ): suspend (HttpResponse) -> Unit = { response: HttpResponse ->
        val text = response.readText()
        if (moshi) {
            // Lenient Moshi accepts loose JSON such as unquoted strings. The parsed value is
            // discarded, and a parse failure propagates to the caller's catch.
            NetworkConfig.moshi.adapter(Any::class.java)
                .lenient()
                .fromJson(text)
        } else {
            Gson().fromJson(text, Any::class.java)
        }

        withContext(Dispatchers.Main) { callback?.invoke() }
    }

    private fun ThrowableLogCoroutine(
        e: Throwable,
        client: Client,
        callback: (() -> Unit)?
    ) {
        e.printStackTrace()
        callback?.invoke()
    }

    private suspend fun readGroupResponse(
        channel: ByteReadChannel,
        moshi: Boolean,
        response: HttpResponse,
        id: String,
        callback: (() -> Unit)?,
    ) {
        // Reads one Group on IO. On main it then updates the held group in place with updateFrom,
        // or inserts it, keyed by the ID inside the parsed group. callback runs after the map
        // change.
        val group: Group? = withContext(Dispatchers.IO) {
            val stream = channel.toInputStream()
            if (moshi) NetworkConfig.moshi.adapter(Group::class.java).fromJson(stream.source().buffer())
            else Gson().fromJson(
                channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
                Group::class.java
            )
        }

        withContext(Dispatchers.Main) {
            if (group == null) {
                logError(tag, "Group $id error: ${null}")
            } else {
                val g = groups[group.ID]

                if (g == null) {
                    groups[group.ID] = group
                } else {
                    g.updateFrom(group)
                }
            }

            callback?.invoke()
        }
    }

    private suspend fun handleJsonDataError(
        verb: String,
        uri: String,
        e: JsonDataException,
        id: String,
        callback: (() -> Unit)?
    ) {
        logError("HTTP", "parse error during $verb $uri", e)

        val error: Throwable = e
        if (error is ResponseException && error.response?.status?.value == 404) {
            val group = groups[id]

            if (group != null) {
                group.FileID = emptyArray();
                group.NumUnwatched = 0;
            }

            groups.remove(id)
        } else {
            logError(tag, "Group $id error: $error")
        }

        callback?.invoke()
    }

    private suspend fun handleJsonParseError(e: JsonParseException, id: String, callback: (() -> Unit)?) {
        val error: Throwable = ParseError(e as Throwable?)

        if (error is ResponseException && error.response?.status?.value == 404) {
            val group = groups[id]

            if (group != null) {
                group.FileID = emptyArray();
                group.NumUnwatched = 0;
            }

            groups.remove(id)
        } else {
            logError(tag, "Group $id error: $error")
        }

        callback?.invoke()
    }

    /**
     * JvmName is needed because the var info property already generates a JVM setter setInfo
     * taking Info, and nullability is erased, so the two signatures would clash.
     */
    @JvmName("setInfoRecordings")
    fun setInfo(info: Info) {
        // Replaces the client's DVR info with the one refreshInfo fetched.
        this.info = info
    }

    /**
     * Same lookup as findRecording, but for a non-null id.
     */
    fun getRecording(id: String): Recording? {
        return this.recordings[id]
    }

    /**
     * Uses url as given, not joined to baseUrl. The parsed recording is discarded and onResult
     * only logs failures, so nothing local changes and no caller is told the outcome.
     */
    fun updateRecordingPlaybackTime(recording: Recording, verb: String, url: String, body: ByteArray?, timeoutSeconds: Double, useMoshi: Boolean) {
        val requestUrl = url
        val onResult = { _: Recording?, error: Throwable? ->
            if (error != null) log("HTTP", "playback time update failed for ${recording.recordingId}: $error")
        }
        GlobalScope.launch {
            try {
                val statement = com.lanrivik.android.util.httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(requestUrl)
                    header("Accept", "application/json")
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    timeout {
                        connectTimeoutMillis = 5000L
                        requestTimeoutMillis = (timeoutSeconds * 1000).toLong()
                        socketTimeoutMillis = (timeoutSeconds * 1000).toLong()
                    }
                }
                statement.execute { response ->
                    try {
                        val channel = response.receive<ByteReadChannel>()
                        // Parsing runs on the IO dispatcher, the result is delivered on the main thread.
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (useMoshi) {
                                moshi.adapter(Recording::class.java).fromJson(stream.source().buffer())
                            } else {
                                val reader = channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8)
                                Gson().fromJson(reader.buffered(131072), Recording::class.java)
                            }
                        }
                        withContext(Dispatchers.Main) { onResult(json, null) }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError("HTTP", "parse error during $verb $url", e)
                            onResult(null, e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) { onResult(null, ParseError(e)) }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) { onResult(null, e) }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) { onResult(null, e) }
            }
        }
    }

    /**
     * On success info is replaced through setInfo. On failure the held info is kept, unlike
     * fetchDvrInfo, which stores a null result. callback runs on the main thread in both cases.
     */
    fun refreshInfo(url: String, timeoutSeconds: Double, useMoshi: Boolean, callback: () -> Unit) {
        val verb = "GET"
        val requestUrl = url
        val onResult = { info: Info?, error: Throwable? ->
            if (info == null) {
                log(tag, "Info error: $error")
            } else {
                setInfo(info)
            }
            callback()
        }
        GlobalScope.launch {
            try {
                val statement = com.lanrivik.android.util.httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(requestUrl)
                    header("Accept", "application/json")
                    timeout {
                        connectTimeoutMillis = 5000L
                        requestTimeoutMillis = (timeoutSeconds * 1000).toLong()
                        socketTimeoutMillis = (timeoutSeconds * 1000).toLong()
                    }
                }
                statement.execute { response ->
                    try {
                        val channel = response.receive<ByteReadChannel>()
                        // Parsing runs on the IO dispatcher, the result is delivered on the main thread.
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (useMoshi) {
                                moshi.adapter(Info::class.java).fromJson(stream.source().buffer())
                            } else {
                                val reader = channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8)
                                Gson().fromJson(reader.buffered(131072), Info::class.java)
                            }
                        }
                        withContext(Dispatchers.Main) { onResult(json, null) }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError("HTTP", "parse error during $verb $url", e)
                            onResult(null, e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) { onResult(null, ParseError(e)) }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) { onResult(null, e) }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) { onResult(null, e) }
            }
        }
    }

    /**
     * A non-success status is turned into an exception inside execute, so it reaches the same
     * catch as transport errors. callback runs only on success; failures are logged.
     */
    suspend fun UpdateRecordingWatchedRequest(verb: String, url: String, body: ByteArray?, acceptHeader: Boolean, timeout: Double, moshi: Boolean, uri: String, recording: Recording, callback: () -> Unit) {
        try {
            com.lanrivik.android.util.httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(url)

                if (acceptHeader) {
                    header("Accept", "application/json")
                }

                body?.let {
                    header("Content-Type", "application/json")
                    this.body = it
                }

                // Only the whole-request timeout is set here; connect and socket timeouts stay at
                // the client's defaults.
                timeout {
                    requestTimeoutMillis = (timeout * 1000).toLong()
                }
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    throw IllegalStateException("$verb $uri failed: ${response.status}")
                }
                withContext(Dispatchers.Main) {
                    callback()
                }
            }
        } catch (error: Throwable) {
            withContext(Dispatchers.Main) {
                Log.e("Client", "Failed to update watched state of $recording", error)
            }
        }
    }

    /**
     * Groups the pieces of a group delete: parsing, removal with notification, and the error
     * handlers.
     */
    class DeleteGroupRequest {
        val httpStatementTypeToken = typeInfo<HttpStatement>()
        val byteChannelTypeToken = typeInfo<ByteReadChannel>()

        class ParseGroupJson(
            private val channel: ByteReadChannel,
            private val moshi: Boolean,
            private val response: HttpResponse
        ) {
            suspend operator fun invoke(): Group? {
                val stream = channel.toInputStream()
                return if (moshi) {
                    NetworkConfig.moshi.adapter(Group::class.java).fromJson(stream.source().buffer())
                } else {
                    val gson = Gson()
                    val readerStream = channel.toInputStream()
                    val charset = response.charset() ?: Charsets.UTF_8
                    gson.fromJson(BufferedReader(InputStreamReader(readerStream, charset), 131072), Group::class.java)
                }
            }
        }
        /**
         * Runs on the main thread after parsing. It drops the group from the held map, zeroes the
         * counters on the passed group object, posts GroupUpdated with true, then runs callback.
         */
        class RemoveGroupAndNotify(
            private val json: Any?,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            suspend operator fun invoke() {
                // the parsed body is only type-checked; the requested group is the one removed
                json as Group?
                dvrClient.groups.remove(group.ID)
                group.NumUnwatched = 0
                group.FileID = emptyArray()
                lib.rxbus.core.RxBus.post(
                    GroupUpdated(
                        group.ID,
                        true
                    )
                )
                callback?.invoke()
            }
        }

        class DeleteGroupContinuation(
            private val channel: ByteReadChannel,
            private val moshi: Boolean,
            private val response: HttpResponse,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            suspend operator fun invoke() {
                val json = withContext(Dispatchers.IO) {
                    ParseGroupJson(channel, moshi, response).invoke()
                }

                withContext(Dispatchers.Main) {
                    RemoveGroupAndNotify(json, dvrClient, group, callback).invoke()
                }
            }
        }

        /**
         * Only logs; callback is not run on this path.
         */
        class DeleteGroupParseErrorHandler(
            private val e: JsonParseException,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            suspend operator fun invoke() {
                val err = ParseError(e)
                logError(dvrClient.tag, "Group delete error: $err")
            }
        }

        /**
         * A null e is handled like a successful delete, with removal and notification. A non-null
         * e is logged, and callback is not run.
         */
        class DeleteGroupJsonErrorHandler(
            private val verb: String,
            private val uri: String,
            private val e: JsonDataException?,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            suspend operator fun invoke() {
                logError("HTTP", "parse error during $verb $uri", e)

                if (e != null) {
                    logError(dvrClient.tag, "Group delete error: $e")
                } else {
                    dvrClient.groups.remove(group.ID)
                    group.NumUnwatched = 0
                    group.FileID = emptyArray()
                    lib.rxbus.core.RxBus.post(
                        GroupUpdated(
                            group.ID,
                            true
                        )
                    )
                    callback?.invoke()
                }
            }
        }

        class TimeoutConfigurator(private val timeoutSeconds: Double) :
            (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
            override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
                config.let { timeouts ->
                    timeouts.connectTimeoutMillis = 5000L
                    timeouts.requestTimeoutMillis = (timeoutSeconds * 1000).toLong()
                    timeouts.socketTimeoutMillis = (timeoutSeconds * 1000).toLong()
                }
            }
        }
    }

    /**
     * Builds the request, then passes the run method of an UpNextRequestJob as the response block.
     * Failures while building or sending go to UpNextErrorHandler on the main thread.
     */
    class RefreshUpNextRequest(
        private val verb: String,
        private val url: String,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val dvrClient: DvrClient,
        private val callback: (() -> Unit)?
    ) {
        suspend operator fun invoke() {
            try {
                val request = NetworkConfig.httpClient.let { httpClient ->
                    HttpRequestBuilder().apply {
                        method = HttpMethod.parse(verb)
                        url(this@RefreshUpNextRequest.url)

                        if (acceptHeader) {
                            header(
                                "Accept",
                                "application/json"
                            )
                        }

                        this@RefreshUpNextRequest.body?.let {
                            header(
                                "Content-Type",
                                "application/json"
                            )
                            this.body = it
                        }
                        timeout(
                            TimeoutConfig(this@RefreshUpNextRequest.timeout)
                        )
                    }.let { builder ->
                        HttpStatement(builder, httpClient)
                    }
                }

                request.execute(
                    UpNextRequestJob(
                        this@RefreshUpNextRequest.moshi,
                        this@RefreshUpNextRequest.verb,
                        this@RefreshUpNextRequest.uri,
                        this@RefreshUpNextRequest.dvrClient,
                        this@RefreshUpNextRequest.callback
                    )::run
                )
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    UpNextErrorHandler(
                        e,
                        this@RefreshUpNextRequest.dvrClient,
                        this@RefreshUpNextRequest.callback
                    ).run()
                }
            }
        }
    }

    // region Commands

    fun deleteRule(ruleId: String, callback: (() -> Unit)? = null) {
        val request = DeleteRuleRequest("DELETE", "dvr/rules/$ruleId",
            moshi = false,
            body = null,
            acceptHeader = false,
            timeout = 5.0,
            client = this,
            callback = callback
        )

        GlobalScope.launch {
            request.run()
        }
    }

    // endregion

    private class ClearTrashCoroutine(private val json: Boolean?, private val client: DvrClient, private val callback: (() -> Unit)?) {
        /**
         * Empties the trash list whenever the body parsed, whatever Boolean, or null, it held.
         */
        fun run() {
            client.deletedRecordings = LinkedHashMap()
            callback?.invoke()
        }
    }

    /**
     * Sends the request and, when the body parses as a Boolean, clears deletedRecordings on the
     * main thread. Any failure only runs callback.
     */
    private class EmptyTrashRequest(
        private val verb: String,
        private val endpoint: String,
        private val moshi: Boolean,
        private val timeout: Double,
        private val client: DvrClient,
        private val callback: (() -> Unit)?
    ) {
        suspend fun run() {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    // endpoint is joined to baseUrl with a slash, so it must not start with one.
                    url("${client.baseUrl}/$endpoint")
                    // In this helper the fixed 5,000 ms is the whole-request limit, while connect
                    // and socket follow timeout. A timeout of 30.0 gives 30,000 ms for connect and
                    // socket but caps the request at 5 s.
                    timeout {
                        requestTimeoutMillis = 5000
                        connectTimeoutMillis = (timeout * 1000).toLong()
                        socketTimeoutMillis = (timeout * 1000).toLong()
                    }
                }.execute { response ->
                    val channel = response.receive<ByteReadChannel>()

                    val json = withContext(Dispatchers.IO) {
                        val stream = channel.toInputStream()
                        if (moshi) {
                            NetworkConfig.moshi.adapter(Boolean::class.javaObjectType).fromJson(stream.source().buffer())
                        } else {
                            Gson().fromJson(
                                InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8).buffered(131072),
                                Boolean::class.javaObjectType
                            )
                        }
                    }

                    withContext(Dispatchers.Main) {
                        ClearTrashCoroutine(json, client, callback).run()
                    }
                }
            } catch (ex: Throwable) {
                withContext(Dispatchers.Main) {
                    callback?.invoke()
                }
            }
        }
    }

    private class ReloadAndOpenWait(private val client: DvrClient, private val fid: String, private val wait: ConditionVariable) {
        /**
         * Up Next is checked for the file before the condition variable opens, so a thread blocked
         * on it resumes only after refreshUpNextIfNeeded returns.
         */
        fun reloadAndOpen() {
            client.refreshUpNextIfNeeded(fid)
            wait.open()
        }
    }

    /**
     * The four OpenWait classes are the same: each opens its ConditionVariable, releasing any
     * thread blocked on it.
     */
    private class OpenWaitFourth(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    private class OpenWaitThird(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    private class OpenWaitSecond(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    private class OpenWaitFirst(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    /**
     * Posts the same GuideUpdateState(true) that refresh and the guide.updated event post after a
     * guide refresh.
     */
    private class PostRefreshLambda {
        fun postRefresh() {
            lib.rxbus.core.RxBus.post(GuideUpdateState(true))
        }
    }

    private class NoOpLambda {
        fun doNothing() {
            // no operation
        }
    }

    /**
     * Both device-event classes ignore the device and post DvrChannelChangedEvent(true).
     */
    private class DeviceEventLambdaB {
        fun postDeviceEventB(device: Device) {
            lib.rxbus.core.RxBus.post(DvrChannelChangedEvent(true))
        }
    }

    private class DeviceEventLambda {
        fun postDeviceEvent(device: Device) {
            lib.rxbus.core.RxBus.post(DvrChannelChangedEvent(true))
        }
    }

    /**
     * Neither the body nor the status code is read. callback runs on the main thread once a
     * response arrives or on any exception, so it signals completion only.
     */
    private class DeleteRuleRequest(
        private val verb: String,
        private val endpoint: String,
        private val moshi: Boolean,
        private val body: ByteArray?,
        private val acceptHeader: Boolean,
        private val timeout: Double,
        private val client: DvrClient,
        private val callback: (() -> Unit)?
    ) {
        suspend fun run() {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url("${client.baseUrl}/$endpoint")

                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }

                    if (this@DeleteRuleRequest.body != null) {
                        header("Content-Type", "application/json")
                        body = this@DeleteRuleRequest.body
                    }

                    // Same timeout layout as EmptyTrashRequest: 5,000 ms for the whole request,
                    // with connect and socket taken from timeout.
                    timeout {
                        requestTimeoutMillis = 5000
                        connectTimeoutMillis = (timeout * 1000).toLong()
                        socketTimeoutMillis = (timeout * 1000).toLong()
                    }
                }.execute {
                    withContext(Dispatchers.Main) {
                        callback?.invoke()
                    }
                }
            } catch (ex: Throwable) {
                withContext(Dispatchers.Main) {
                    callback?.invoke()
                }
            }
        }
    }

    // Fetches a group. A 404 clears and drops the cached group; other failures are logged.
    private suspend fun refreshGroupRequest(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        uri: String,
        id: String,
        callback: (() -> Unit)?
    ) {
        // Runs on the IO dispatcher when called from fetchGroupById. Every path below ends by
        // running callback on the main thread.
        try {
            val httpClient = NetworkConfig.getHttpClient()
            val statement: HttpStatement = httpClient.request {
                method = HttpMethod.parse(verb)
                url(url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                body?.also {
                    header("Content-Type", "application/json")
                    this.body = it
                }
                timeout {
                    connectTimeoutMillis = 5_000L
                    requestTimeoutMillis = (timeout * 1_000L).toLong()
                    socketTimeoutMillis = (timeout * 1_000L).toLong()
                }
            }
            statement.execute { response ->
                val channel = response.receive<ByteReadChannel>()
                try {
                    withContext(Dispatchers.Default) {
                        // readGroupResponse switches to IO for parsing and to main for storing, so
                        // this Default context only hosts the call.
                        readGroupResponse(channel, moshi, response, id, callback)
                    }
                } catch (e: JsonDataException) {
                    withContext(Dispatchers.Main) {
                        handleJsonDataError(verb, uri, e, id, callback)
                    }
                } catch (e: JsonParseException) {
                    withContext(Dispatchers.Main) {
                        handleJsonParseError(e, id, callback)
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        // On a 404, the held group's file list and unwatched count are cleared on
                        // that object before it is dropped from the map. Other errors are only
                        // logged.
                        if (e is ResponseException && e.response?.status?.value == 404) {
                            val group = groups[id]
                            if (group != null) {
                                group.FileID = emptyArray()
                                group.NumUnwatched = 0
                            }
                            groups.remove(id)
                        } else {
                            log(tag, "Group $id error: $e")
                        }
                        callback?.invoke()
                    }
                }
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                if (e is ResponseException && e.response?.status?.value == 404) {
                    val group = groups[id]
                    if (group != null) {
                        group.FileID = emptyArray()
                        group.NumUnwatched = 0
                    }
                    groups.remove(id)
                } else {
                    log(tag, "Group $id error: $e")
                }
                callback?.invoke()
            }
        }
    }
}
