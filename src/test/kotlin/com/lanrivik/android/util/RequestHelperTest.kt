/*
 * Checks that apiRequest hands its callback either a parsed Status or an error. It runs against a
 * loopback NanoHTTPD server with a good page, a truncated page and a missing page. get blocks
 * until the callback has fired and returns both of its values as a pair.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.Status
import com.lanrivik.android.waitUntil
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestHelperTest {
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = when (session.uri) {
            "/status" -> newFixedLengthResponse(Response.Status.OK, "application/json",
                """{"os":"linux","arch":"arm64","version":"1.2","subscription":"locked","username":"${session.parms["who"]}",
                   "features":{"bonjour":false,"dvr":true,"guide":true}}""")
            "/broken" -> newFixedLengthResponse(Response.Status.OK, "application/json", """{"os":"linux",""")
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such page")
        }
    }.apply { start() }

    @After
    fun stop() = server.stop()

    private fun get(path: String, params: Map<String, String>? = null): Pair<Status?, Throwable?> {
        var result: Pair<Status?, Throwable?>? = null
        apiRequest<Status>(url = "http://127.0.0.1:${server.listeningPort}$path", params = params) { status, error ->
            result = status to error
        }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun requestHelperGivesTheParsedAnswerOrTheError() {
        // The space in "a b" must come back unchanged, so params survive the trip to the server.
        val (status, error) = get("/status", mapOf("who" to "a b"))
        assertNull(error)
        assertEquals("a b", status!!.username)
        assertEquals(true, status.features.dvr)

        val (missing, notFound) = get("/nothing")
        assertNull(missing)
        assertNotNull(notFound)

        val (broken, malformed) = get("/broken")
        assertNull(broken)
        assertNotNull(malformed)
    }
}
