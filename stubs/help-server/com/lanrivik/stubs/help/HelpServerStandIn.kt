// Stand-in for the app maker's outside help and update hosts, which the code names as fixed
// hosts and reaches through its settings: the diagnostics upload API of DiagnosticSubmitter (diagnostics.help_url:
// POST /help with the entity list answers a submission id and a signed URL per entity; PUT of each file to its
// signed URL; POST /help/completed), the version check of ChannelsInstaller (installer.version_url:
// GET /apk-<type>/latest.json) and its APK download host (installer.download_url:
// GET /apk-<type>/channels-dvr-<version>.apk). Uploads are kept in memory and listed at GET /help/submissions;
// the APKs are those published here. On loopback (NanoHTTPD).
@file:Suppress("UNCHECKED_CAST")

package com.lanrivik.stubs.help

import com.squareup.moshi.Moshi
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.DataInputStream
import java.util.UUID
import java.util.zip.GZIPInputStream

class HelpServerStandIn(port: Int = 0) {
    class Upload(val contentType: String?, val contentEncoding: String?, val body: ByteArray) {
        /** The file as the app collected it (gzip undone). */
        val content: ByteArray get() = if (contentEncoding == "gzip") GZIPInputStream(body.inputStream()).readBytes() else body
    }

    class Submission(val id: String, val request: Map<String, Any?>, val signatures: Map<String, String>) {
        val uploads = linkedMapOf<String, Upload>()
        @Volatile var completed = false
    }

    val port: Int get() = http.listeningPort
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** The values for the app's settings diagnostics.help_url, installer.version_url and installer.download_url. */
    val helpUrl: String get() = "$baseUrl/help"

    val submissions: List<Submission> get() = synchronized(lock) { byId.values.toList() }

    private val lock = Any()
    private val byId = linkedMapOf<String, Submission>()
    private val apks = linkedMapOf<String, LinkedHashMap<String, ByteArray>>()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val http = object : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response = synchronized(lock) { handle(session) }
    }

    fun start(): HelpServerStandIn = apply { http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }

    fun stop() = http.stop()

    /** Publishes an APK of a build type ("beta", "alpha"); the last one published is the latest. */
    fun publish(type: String, version: String, apk: ByteArray) = synchronized(lock) {
        apks.getOrPut(type) { linkedMapOf() }.apply { remove(version); put(version, apk) }
    }

    private fun handle(s: NanoHTTPD.IHTTPSession): Response {
        val path = s.uri.trim('/').split('/')
        return when {
            s.method == NanoHTTPD.Method.POST && s.uri == "/help" -> create(body(s) as? Map<String, Any?>)
            s.method == NanoHTTPD.Method.POST && s.uri == "/help/completed" -> complete(body(s) as? Map<String, Any?>)
            s.method == NanoHTTPD.Method.PUT && path.size == 3 && path[0] == "uploads" -> upload(s, path[1], path[2])
            s.method == NanoHTTPD.Method.GET && s.uri == "/help/submissions" -> ok(byId.values.map { listing(it) })
            s.method == NanoHTTPD.Method.GET && path.size == 4 && path[1] == "submissions" -> {
                val upload = byId[path[2]]?.uploads?.get(path[3]) ?: return error(Status.NOT_FOUND, "no such upload")
                NanoHTTPD.newFixedLengthResponse(Status.OK, upload.contentType, upload.content.inputStream(), upload.content.size.toLong())
            }
            s.method == NanoHTTPD.Method.GET && path.size == 2 && path[0].startsWith("apk-") -> apk(path[0].removePrefix("apk-"), path[1])
            else -> error(Status.NOT_FOUND, "unknown ${s.method} ${s.uri}")
        }
    }

    private fun create(request: Map<String, Any?>?): Response {
        val entities = request?.get("entities") as? List<Map<String, Any?>>
        if (request?.get("device_identifier") !is String || request["device_type"] !is String || entities == null ||
            entities.any { it["name"] !is String || it["content_type"] !is String }) {
            return error(Status.BAD_REQUEST, "device_identifier, device_type and entities (name, content_type) are required")
        }
        val id = UUID.randomUUID().toString()
        val signatures = entities.associate { it["name"] as String to UUID.randomUUID().toString() }
        byId[id] = Submission(id, request, signatures)
        return ok(mapOf("submission_identifier" to id,
            "entities" to signatures.map { (name, signature) -> mapOf("name" to name, "signed_url" to "$baseUrl/uploads/$id/$name?signature=$signature") }))
    }

    private fun upload(s: NanoHTTPD.IHTTPSession, id: String, name: String): Response {
        val submission = byId[id] ?: return error(Status.NOT_FOUND, "no such submission")
        if (submission.completed || submission.signatures[name] != s.parameters["signature"]?.firstOrNull()) {
            return error(Status.FORBIDDEN, "signature does not match")
        }
        submission.uploads[name] = Upload(s.headers["content-type"], s.headers["content-encoding"], bytes(s))
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/plain", "")
    }

    private fun complete(response: Map<String, Any?>?): Response {
        val submission = byId[response?.get("submission_identifier")] ?: return error(Status.NOT_FOUND, "no such submission")
        submission.completed = true
        return ok(listing(submission))
    }

    private fun apk(type: String, file: String): Response {
        val versions = apks[type] ?: return error(Status.NOT_FOUND, "no builds of $type")
        if (file == "latest.json") return ok(mapOf("version" to versions.keys.last(), "host" to "127.0.0.1:$port"))
        val apk = versions[file.removePrefix("channels-dvr-").removeSuffix(".apk")] ?: return error(Status.NOT_FOUND, "no such build")
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/vnd.android.package-archive", apk.inputStream(), apk.size.toLong())
    }

    private fun listing(it: Submission) = mapOf("submission_identifier" to it.id, "device_identifier" to it.request["device_identifier"],
        "device_type" to it.request["device_type"], "auth_username" to it.request["auth_username"],
        "related_devices" to it.request["related_devices"], "completed" to it.completed,
        "entities" to it.uploads.map { (name, upload) -> mapOf("name" to name, "content_type" to upload.contentType, "size" to upload.content.size) })

    private fun bytes(s: NanoHTTPD.IHTTPSession) =
        ByteArray(s.headers["content-length"]?.toIntOrNull() ?: 0).also { DataInputStream(s.inputStream).readFully(it) }

    private fun body(s: NanoHTTPD.IHTTPSession): Any? = runCatching { json.fromJson(bytes(s).toString(Charsets.UTF_8)) }.getOrNull()

    private fun ok(body: Any?) = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", json.toJson(body))

    private fun error(status: Status, message: String) = NanoHTTPD.newFixedLengthResponse(status, "text/plain", message)
}
