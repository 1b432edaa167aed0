// Stand-in for the tuner maker's cloud guide host (api.hdhomerun.com in the code), which the
// app reaches through its setting hdhr.api_url: /api/guide answers, for the running tuner stand-ins whose
// DeviceAuth is in the request, their lineup's stations with the airings seeded here that fall within Duration
// hours of now; /api/lineup answers a (legacy) device's lineup by its DeviceAuth. On loopback (NanoHTTPD).
package com.lanrivik.stubs.hdhr

import com.squareup.moshi.Moshi
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status

class HdhrCloudStandIn(port: Int = 0) {
    val port: Int get() = http.listeningPort
    /** The value for the app's hdhr.api_url setting. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val airings = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val http = object : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response = handle(session)
    }

    // idle keep-alive connections stay open, as the app's HTTP client reuses them without retrying
    fun start(): HdhrCloudStandIn = apply { http.start(0, true) }

    fun stop() = http.stop()

    /** Adds an airing (times in epoch seconds; GuideAiring fields such as EpisodeNumber or Synopsis in [fields]) to the guide of a guide number. */
    fun addAiring(guideNumber: String, title: String, start: Long, end: Long, fields: Map<String, Any?> = emptyMap()) = synchronized(airings) {
        airings.getOrPut(guideNumber) { mutableListOf() } +=
            linkedMapOf<String, Any?>("StartTime" to start, "EndTime" to end, "Title" to title, "SeriesID" to "S$guideNumber$title".hashCode().toString()) + fields
    }

    private fun handle(s: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val auth = s.parameters["DeviceAuth"]?.firstOrNull() ?: ""
        val devices = HdhrDeviceStandIn.running.filter { auth.contains(it.deviceAuth) }
        if (devices.isEmpty()) return NanoHTTPD.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "unknown DeviceAuth")
        val body: Any = when (s.uri) {
            "/api/lineup" -> devices.first().lineupJson()
            "/api/guide" -> {
                val now = System.currentTimeMillis() / 1000
                val until = now + 3600 * (s.parameters["Duration"]?.firstOrNull()?.toLongOrNull() ?: 24)
                devices.flatMap { it.lineupJson() }.distinctBy { it["GuideNumber"] }.map { c ->
                    val number = c["GuideNumber"] as String
                    mapOf("GuideNumber" to number, "GuideName" to c["GuideName"], "Affiliate" to c["GuideName"],
                        "Guide" to synchronized(airings) { airings[number].orEmpty().filter { (it["EndTime"] as Long) > now && (it["StartTime"] as Long) < until } })
                }
            }
            else -> return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "unknown ${s.uri}")
        }
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", json.toJson(body))
    }
}
