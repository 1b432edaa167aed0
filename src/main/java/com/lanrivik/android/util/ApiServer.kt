/*
 * Runs an embedded NanoHTTPD server that lets other devices and browsers query and control the
 * app's player. serve routes each request by HTTP method to handleGet or handlePost, which match
 * the URI against fixed paths and, for POST, a few regex patterns. GET paths serve bundled help
 * pages, assets, favorite channels, diagnostics, logs and speed-test data. POST paths forward
 * commands to the current PlayerActivity, to MpvPlayer or to ChannelsApp, and most of them answer
 * through buildStatusResponse. ChannelsApp.playerActivity is read on each request, so a command
 * reaches whichever player is open at that moment.
 */
package com.lanrivik.android.util

import android.content.Context
import lib.rxbus.core.RxBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.DVRRemoteAuthCompleted
import com.lanrivik.android.dvr.HLSStreamer
import com.lanrivik.app.R
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Method
import io.mpv.MpvPlayer
import io.mpv.PlayerState
import java.io.IOException
import java.io.SequenceInputStream
import java.nio.charset.Charset
import java.util.Collections
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * The listening port comes from the companion object, so staging and other builds bind different
 * ports.
 */
class ApiServer(private val context: Context) : NanoHTTPD(port) {
    private val tag = "ApiServer"

    // Allows `uri in Regex(...)` to test that the whole URI matches the pattern.
    operator fun Regex.contains(text: CharSequence): Boolean = this.matches(text)

    /**
     * Answers GET requests. The test-fixture branch returns early; every other URI goes through
     * the when, and unknown paths get a 404.
     */
    fun handleGet(session: IHTTPSession): Response {
        // Only staging builds running automated tests serve files under /fixtures/recorder from
        // the APK assets instead of the normal routes.
        if (stagingBuild && automatedTest && session.uri.startsWith("/fixtures/recorder")) {
            val mimeType: String
            val format: String
            if (session.uri.endsWith(".jpg")) {
                mimeType = "image/jpg"
                format = ""
            } else {
                mimeType = "application/json"
                // Search requests pick a fixture by query, e.g.
                // /fixtures/recorder/guide/search/groups?q=news opens groups.news.json; with no q
                // the template inserts "null".
                format = if (session.uri.endsWith("/guide/search/groups")) {
                    ".${session.parameters["q"]?.firstOrNull()}.json"
                } else {
                    ".json"
                }
            }
            return try {
                // substring(1) drops the leading slash because asset paths are relative. A missing
                // asset throws IOException and becomes a 404.
                val stream = ChannelsApp.instance.assets.open(session.uri.substring(1) + format)
                newChunkedResponse(Response.Status.OK, mimeType, stream)
            } catch (e: IOException) {
                logError(tag, "dvr fixture error", e)
                notFoundResponse(session)
            }
        }
        return when (session.uri) {
            "/api" -> {
                // The result is null when there is no Accept header, so only a header that
                // contains text/html gets the HTML page. Everything else gets the plain-text
                // version.
                when (session.headers["accept"]?.contains("text/html")) {
                    true -> {
                        val stream = ChannelsApp.instance.resources.openRawResource(R.raw.api_html)
                        newFixedLengthResponse(Response.Status.OK, "text/html",
                                stream.use { it.readBytes() }.let { String(it, Charset.defaultCharset()) })
                    }
                    else -> {
                        val stream = ChannelsApp.instance.resources.openRawResource(R.raw.api_txt)
                        newFixedLengthResponse(Response.Status.OK, "text/plain",
                                stream.use { it.readBytes() }.let { String(it, Charset.defaultCharset()) })
                    }
                }
            }
            "/api/status" -> {
                buildStatusResponse()
            }
            "/api/favorite_channels" -> {
                // Each favorite guide entry becomes a JSON object with five channel fields, and
                // the whole list is returned as a JSON array.
                GuideProvider.getFilteredEntries("Favorites").map {
                    mapOf("number" to it.channel.number,
                            "call_sign" to it.channel.tunerCallSign,
                            "name" to it.channel.name,
                            "image_url" to it.channel.imageUrlTrimmed,
                            "hd" to it.channel.hd)
                }.let { JSONArray(it).toString() }.let {
                    newFixedLengthResponse(Response.Status.OK, "application/json", it)
                }
            }
            "/auth" -> {
                // A 302 redirect with an empty body. The browser follows Location to the authorize
                // page, whose redirect_uri carries this device's local IP address.
                newFixedLengthResponse(
                        Response.Status.FOUND,
                        "text/plain",
                        "").apply {
                    addHeader("Location", "https://community.dvrapp.example/oauth/authorize?access_type=offline&client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=com.dvrapp.tv%3A%2F%2F${localIpAddress}")
                }
            }
            "/auth/confirm" -> {
                // The !! makes a request without server or code throw here, before anything is
                // posted to RxBus.
                val server = session.parameters["server"]!!.first()
                val code = session.parameters["code"]!!.first()
                // The DVR auth flow picks up the server and code from this event. The browser only
                // sees the bundled success page.
                RxBus.post(DVRRemoteAuthCompleted(server, code))
                val stream = ChannelsApp.instance.resources.openRawResource(R.raw.remote_success)
                newFixedLengthResponse(Response.Status.OK, "text/html", stream.use { it.readBytes() }.let { String(it, Charset.defaultCharset()) })
            }
            "/diagnostics/info" -> {
                // moshi, as the diagnostics upload: org.json would drop the channels and the DVR's objects
                diagnosticStatus("").let { moshi.adapter(Map::class.java).toJson(it) }.let {
                    newFixedLengthResponse(Response.Status.OK, "application/json", it)
                }
            }
            "/diagnostics/submit" -> {
                // Used as a one-shot promise: the callback may run on another thread, and take()
                // below blocks this request thread until it adds the result.
                val promise = LinkedBlockingQueue<Pair<String?, Throwable?>>()
                val callback = fun(identifier: String?, error: Throwable?) {
                    promise.add(Pair(identifier, error))
                }
                sendDiagnostics(context, "other", callback)
                // A non-null identifier means the upload succeeded and is returned as the body.
                // Otherwise the error text, or "Unknown Error", is sent with status 500.
                val (identifier, error) = promise.take()
                return if (identifier != null) {
                    newFixedLengthResponse(Response.Status.OK, "text/plain", "$identifier\n")
                } else {
                    newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", error?.toString() ?: "Unknown Error")
                }
            }
            "/log" -> {
                // This is a substring test on the raw query, so any query containing show=all
                // returns the full logcat without the PID filter. No query, or any other query,
                // returns the diagnostics report.
                when (session.queryParameterString?.contains("show=all")) {
                    true -> {
                        newFixedLengthResponse(Response.Status.OK, "text/plain", readLogcat(includePid = false))
                    }
                    else -> {
                        newFixedLengthResponse(Response.Status.OK, "text/plain", buildDiagnosticsReport())
                    }
                }
            }
            "/hls/stack" -> {
                newFixedLengthResponse(Response.Status.OK, "text/plain", HLSStreamer.getStackTrace())
            }
            "/speedtest" -> {
                val stream = ChannelsApp.instance.assets.open("speedtest/speedtest.html")
                newChunkedResponse(Response.Status.OK, "text/html", stream)
            }
            "/speedtest/empty" -> {
                newFixedLengthResponse("")
            }
            "/speedtest/garbage" -> {
                // One 1 MiB buffer of random bytes is filled once and reused for every chunk.
                var random = Random()
                // A missing or non-numeric ckSize falls back to 4.
                val chunkMegabytes = session.parameters["ckSize"]?.first()?.toIntOrNull() ?: 4
                val data = ByteArray(1048576)
                random.nextBytes(data)
                // downTo 0 is inclusive, so the body is chunkMegabytes + 1 copies of the buffer.
                // The default of 4 sends 5 MiB. Each copy gets its own stream over the same array.
                val stream = SequenceInputStream(Collections.enumeration((chunkMegabytes downTo 0).map { data.inputStream() }))
                // The headers ask the browser to treat the body as a binary download named
                // random.dat.
                newChunkedResponse(Response.Status.OK,"application/octet-stream", stream).apply {
                    addHeader("Content-Description", "File Transfer");
                    addHeader("Content-Disposition", "attachment; filename=random.dat");
                    addHeader("Content-Transfer-Encoding", "binary");
                }
            }
            "/speedtest/worker.js" -> {
                val stream = ChannelsApp.instance.assets.open("speedtest/speedtest_worker.min.js")
                newChunkedResponse(Response.Status.OK, "application/javascript", stream)
            }
            else -> {
                notFoundResponse(session)
            }
        }
    }

    /**
     * Answers POST requests. When no player activity is open, the player commands skip the action
     * and just report the current status.
     */
    fun handlePost(session: IHTTPSession): Response {
        val playerActivity = ChannelsApp.playerActivity
        return when (session.uri) {
            "/api/toggle_pause" -> {
                playerActivity ?: return buildStatusResponse()
                // The paused state is read before toggling, so the reported status is the new one:
                // a player that was paused reports "playing".
                val update = MpvPlayer.isPaused()
                playerActivity.togglePlayPause()
                buildStatusResponse(status = when (update) {
                    true -> "playing"
                    else -> "paused"
                })
            }
            "/api/toggle_mute" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.toggleMute()
                buildStatusResponse()
            }
            "/api/toggle_cc" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.toggleMpvOption()
                buildStatusResponse()
            }
            "/api/pause" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.pausePlayer()
                buildStatusResponse(status = "paused")
            }
            "/api/resume" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.resumePlayer()
                buildStatusResponse(status = "playing")
            }
            "/api/stop" -> {
                // Stop works even with no player open and always reports "stopped".
                playerActivity?.finish()
                buildStatusResponse(status = "stopped")
            }
            "/wakeup" -> {
                ChannelsApp.openHome()
                newFixedLengthResponse("ok")
            }
            "/api/skip_forward" -> {
                playerActivity ?: return buildStatusResponse()
                // Skip takes a direction: 1 skips forward and -1 skips backward.
                playerActivity.skip(1)
                buildStatusResponse()
            }
            "/api/skip_backward" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.skip(-1)
                buildStatusResponse()
            }
            "/api/seek_forward" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.seekForward()
                buildStatusResponse()
            }
            "/api/seek_backward" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.seekBackward()
                buildStatusResponse()
            }
            "/api/previous_channel" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.previousChannel()
                buildStatusResponse(status = "playing")
            }
            "/api/channel_up" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.tuneToNextChannel()
                buildStatusResponse(status = "playing")
            }
            "/api/channel_down" -> {
                playerActivity ?: return buildStatusResponse()
                playerActivity.tuneToPreviousChannel()
                buildStatusResponse(status = "playing")
            }
            "/api/notify" -> {
                // The header must equal application/json exactly; a value with a charset suffix
                // falls through to the error branch.
                when (session.headers["content-type"]) {
                    "application/json" -> {
                        val payload = session.parsePostData()
                        logDebug(tag, "notify payload: $payload");
                        val title = payload?.get("title")?.asString
                        val message = payload?.get("message")?.asString
                        if (title != null && message != null) {
                            // The overlay is posted to the player's handler rather than shown from
                            // the server thread. With no player open nothing is shown, but the
                            // success message is still returned.
                            playerActivity?.handler?.post {
                                showOverlay(playerActivity, title, message)
                            }
                            // jsonResponse always uses status 200, so the success and error
                            // replies here differ only in their JSON body.
                            jsonResponse(mapOf("Success" to "Notification sent."))
                        } else {
                            jsonResponse(mapOf("Error" to "Be sure to include a title and message."))
                        }
                    }
                    else -> {
                        jsonResponse(mapOf("Error" to "Set your content-type header to application/json."))
                    }
                }
            }
            else -> {
                when {
                    // The whole URI must match; the last path segment becomes the seek value, e.g.
                    // /api/seek/-12.5 seeks to -12.5 and /api/seek/.5 to 0.5.
                    session.uri in Regex("/api/seek/-?\\d*\\.?\\d+") -> {
                        session.uri.split("/").last().toDouble().let {
                            MpvPlayer.seekTo(it)
                        }
                        buildStatusResponse()
                    }
                    // Both /api/play/7.1 and /api/play/channel/7.1 play channel "7.1". Recording
                    // paths do not match here because "recording" is not digits and dots.
                    session.uri in Regex("/api/play/(channel/)?[\\d.]+") -> {
                        session.uri.split("/").last().let {
                            ChannelsApp.playChannel("channel", it)
                        }
                        buildStatusResponse()
                    }
                    session.uri in Regex("/api/play/recording/\\d+") -> {
                        session.uri.split("/").last().let {
                            ChannelsApp.playChannel("recording", it)
                        }
                        buildStatusResponse()
                    }
                    // The section name is the last path segment and may contain only letters and
                    // whitespace.
                    session.uri in Regex("/api/navigate/[A-Za-z\\s]+") -> {
                        session.uri.split("/").last().let {
                            ChannelsApp.openSection(it)
                        }
                        buildStatusResponse()
                    }
                    else -> {
                        notFoundResponse(session)
                    }
                }
            }
        }
    }

    /**
     * Only GET and POST are routed; any other method gets the same 404 as an unknown path.
     */
    override fun serve(session: IHTTPSession): Response {
        logDebug(tag, "REQUEST: ${session.method} ${session.uri}")
        return when (session.method) {
            Method.GET -> {
                handleGet(session)
            }
            Method.POST -> {
                handlePost(session)
            }
            else -> {
                notFoundResponse(session)
            }
        }
    }

    /**
     * A non-null status is reported as given and the player is not queried. Callers pass the state
     * their own action leads to, which MpvPlayer may not report yet. Any player state other than
     * stopped, paused or error counts as "playing".
     */
    private fun buildStatusResponse(status: String? = null): Response {
        val playerStatus = status ?: when (MpvPlayer.getState()) {
            PlayerState.STOPPED -> "stopped"
            PlayerState.PAUSED -> "paused"
            PlayerState.ERROR -> "error"
            else -> "playing"
        }
        val response = mutableMapOf<String, Any?>("status" to playerStatus)
        val currentAiring = ChannelsApp.playerActivity?.currentAiring
        // now_playing and channel are left out when the status is "stopped", even if the activity
        // still holds an airing or guide entry.
        if (currentAiring != null && playerStatus != "stopped") {
            mutableMapOf<String, Any?>(
                    "title" to currentAiring.title,
                    "summary" to currentAiring.getSummary(),
                    "image_url" to currentAiring.fullImageURL
            ).also {
                // The episode title is added only when present. Season and episode numbers are
                // added only when the season is not 0, and then they are added together.
                if (currentAiring.episodeTitleOrFallback != null) {
                    it["episode_title"] = currentAiring.episodeTitleOrFallback
                }
                if (currentAiring.seasonNumber != 0) {
                    it["season_number"] = currentAiring.seasonNumber
                    it["episode_number"] = currentAiring.episodeNumber
                }
                response["now_playing"] = it
            }
        }
        val currentGuideEntry = ChannelsApp.playerActivity?.currentGuideEntry
        if (currentGuideEntry != null && playerStatus != "stopped") {
            mapOf(
                    "number" to currentGuideEntry.channel.number,
                    "name" to currentGuideEntry.channel.name,
                    "image_url" to currentGuideEntry.channel.imageUrlTrimmed
            ).also {
                response["channel"] = it
            }
        }
        return jsonResponse(response)
    }

    /**
     * Builds the JSON body from the map with org.json and always answers with status 200.
     */
    private fun jsonResponse(response: Map<*, *>): Response {
        return newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject(response).toString())
    }

    /**
     * The session is not read; every unmatched request gets the same plain "Not Found".
     */
    private fun notFoundResponse(session: IHTTPSession): Response {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
    }

    /**
     * Passes the title and message to the player's notification overlay, with a fixed icon glyph
     * as the first argument.
     */
    private fun showOverlay(playerActivity: PlayerActivity, title: String, message: String) {
        playerActivity.showNotification("\uF321", title, message)
    }

    companion object {
        /**
         * Read when the server is constructed, so the build type decides the port for the lifetime
         * of the server.
         */
        val port: Int = when {
            stagingBuild -> 57001
            else -> 57000
        }
    }
}
