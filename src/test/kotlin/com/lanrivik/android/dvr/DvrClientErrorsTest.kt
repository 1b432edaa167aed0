/*
 * Checks how the DVR client copes when a local NanoHTTPD server sends error codes, broken JSON,
 * 404s, rate limits or a failing event stream. Each test scripts replies per path with answer, and
 * the server hands them out in order and then repeats the last one. The server counts hits per
 * path and answers 404 with "{}" for any path that has no script. client() waits for the first
 * DVRRefreshed on RxBus, and refresh waits for the refresh callback. Teardown stops the activity,
 * the bus subscriptions, the shared client's pipe and the server.
 */
package com.lanrivik.android.dvr

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanrivik.android.MainActivity
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import fi.iki.elonen.NanoHTTPD
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The failures the DVR client meets: error answers, broken JSON, a vanished group, a dropped event pipe. */
@RunWith(RobolectricTestRunner::class)
class DvrClientErrorsTest {
    /** A DVR that answers each path (with its query) with the replies given to [answer], in turn (the last one stays). */
    private val dvr = object : NanoHTTPD("127.0.0.1", 0) {
        // Keyed by path plus sorted query, for example "/dvr/files?raw=false".
        val answers = ConcurrentHashMap<String, MutableList<Pair<Int, String>>>()
        // Hits use the same key. Both maps are concurrent because NanoHTTPD serves requests on its
        // own threads.
        val hits = ConcurrentHashMap<String, Int>()

        override fun serve(s: IHTTPSession): Response {
            // Sorting the parameters makes the key the same whatever order the request used. Only
            // the first value of each parameter is kept, so raw=false gives "raw=false".
            val query = s.parameters.toSortedMap().map { (k, v) -> "$k=${v.first()}" }.joinToString("&")
            val path = s.uri + if (query.isEmpty()) "" else "?$query"
            hits.merge(path, 1, Int::plus)
            // A script with one reply is never emptied, so that reply answers every later hit.
            // With three replies, the hits get the first, then the second, then the third from
            // then on. The lock stops two concurrent requests from taking the same reply.
            val (code, body) = answers[path]?.let { synchronized(it) { if (it.size > 1) it.removeAt(0) else it[0] } } ?: (404 to "{}")
            // No kept-alive connections: each request gets the answer it is counted for.
            return newFixedLengthResponse(Response.Status.lookup(code), "application/json", body).apply { addHeader("Connection", "close") }
        }
    }.apply { start() }
    /**
     * Port 0 let the server pick a free port, which is read back once it has started.
     */
    private val url = "http://127.0.0.1:${dvr.listeningPort}"
    private var app: ActivityController<MainActivity>? = null

    /**
     * Replaces any earlier script for that path.
     */
    private fun answer(path: String, vararg replies: Pair<Int, String>) {
        dvr.answers[path] = replies.toMutableList()
    }

    private val status = """{"os":"linux","arch":"x86","version":"1","subscription":"active","username":"u",
        "features":{"bonjour":false,"dvr":true,"guide":false}}"""
    private val recording = """[{"ID":"1","GroupID":"g1","Path":"TV/Show/a.mpg","Airing":{"Source":"tms","Duration":60,"Title":"Show"}}]"""

    @After
    fun stop() {
        // app is set only by tests that build an activity.
        app?.pause()?.stop()
        RxBus.unregister(this)
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        dvr.stop()
    }

    /** A client on the fake DVR after its first load. */
    private fun client(): Client {
        var refreshed = false
        // Subscribes before the Client exists, so the first refresh is not missed. Registering
        // under this lets stop() unregister it.
        RxBus.bus.ofType(DVRRefreshed::class.java).subscribe { refreshed = true }.registerInBus(this)
        return Client(url).also { waitUntil { refreshed } }
    }

    /**
     * The newest shown AlertDialog.
     */
    private fun dialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()

    private fun refresh(client: Client) {
        var done = false
        client.refresh { done = true }
        waitUntil { done }
    }

    @Test
    fun anErrorAnswerOrBrokenJsonKeepsWhatWasLoaded() {
        answer("/status", 200 to status)
        // The first load gets one recording, the next refresh gets a 500, and the third gets JSON
        // cut off mid-object.
        answer("/dvr/files?raw=false", 200 to recording, 500 to "{}", 200 to """[{"ID":"2","GroupID":""")
        val client = client()
        assertEquals(setOf("1"), client.recordings.keys)
        refresh(client)
        // After the 500 and after the broken JSON, the keys are still {"1"}.
        assertEquals(setOf("1"), client.recordings.keys)
        refresh(client)
        assertEquals(setOf("1"), client.recordings.keys)
        // Three hits show that each refresh really reached the server.
        assertEquals(3, dvr.hits["/dvr/files?raw=false"])
    }

    @Test
    fun aGroupTheDvrAnswers404ForIsDroppedWhenItIsUpdated() {
        answer("/status", 200 to status)
        answer("/dvr/groups", 200 to """[{"ID":"g1","Name":"Show"}]""")
        // The stream carries one groups.updated line for g1. /dvr/groups/g1 has no script, so its
        // fetch gets a 404.
        answer("/dvr/events/subscribe", 200 to """{"Type":"groups.updated","Name":"g1","UpdatedAt":5}""" + "\n")
        val updates = mutableListOf<GroupUpdated>()
        RxBus.bus.ofType(GroupUpdated::class.java).subscribe { synchronized(updates) { updates += it } }.registerInBus(this)
        val client = client()
        waitUntil { synchronized(updates) { updates.isNotEmpty() } }
        // The group is fetched exactly once, and the 404 removes g1 from groups.
        assertEquals(1, dvr.hits["/dvr/groups/g1"])
        assertFalse(client.groups.containsKey("g1"))
    }

    @Test
    fun theEventPipeReconnectsWithGrowingDelaysUntilItIsBack() {
        answer("/status", 200 to status)
        // The first connection gets a 500, the second a 503, and from the third on one
        // programs.set event.
        answer("/dvr/events/subscribe", 500 to "", 503 to "",
            200 to """{"Type":"programs.set","Name":"EP1","Value":"recording-9"}""" + "\n")
        // The first load opens the pipe; each retry waits on the main looper's clock, which only moves here.
        val client = client()
        // Sleeps instead of calling waitUntil, because waitUntil moves the looper clock and could
        // run the retry before the delay is checked.
        fun failedAndWaits(seconds: Int) {
            val end = System.currentTimeMillis() + 10_000
            // A failed attempt shows as the expected delay with no pipe job open.
            while (client.retryDelaySeconds != seconds || client.pipeJob != null) {
                if (System.currentTimeMillis() > end) fail("no retry after $seconds s")
                Thread.sleep(10)
            }
            // Then moves the clock by exactly that delay, so the scheduled retry runs. Here the
            // delay grows from 1 s to 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds.toLong()))
        }
        failedAndWaits(1)
        failedAndWaits(2)
        waitUntil { client.programs["EP1"] == "recording-9" }
        // Three connections were made, and the one that worked reset the delay to 0.
        assertEquals(3, dvr.hits["/dvr/events/subscribe"])
        assertEquals(0, client.retryDelaySeconds)
        // That pipe's stream ends cleanly: it is opened again a second later.
        waitUntil { client.pipeJob == null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The fourth connection is the reopen after the one-second step.
        waitUntil { dvr.hits["/dvr/events/subscribe"] == 4 }
    }

    @Test
    fun rateLimitAnswersThatAreNoJsonRetryThePinFetchAndEndThePinPoll() {
        // The first fetch gets a 429 with a plain-text body, and the second gets a PIN with token
        // t.
        answer("/dvr/auth/pin/fetch", 429 to "Too Many Requests",
            200 to """{"pin":"123456","token":"t","display_url":"","qr_code_url":"","poll_interval":1}""")
        // Every verify for token t is rate-limited.
        answer("/dvr/auth/pin/verify?token=t", 429 to "Too Many Requests")
        var pin: FetchPinResponse? = null
        var error: Throwable? = null
        // As the PIN screen starts it: the fetch is retried, then the poll reports the error.
        RemotePinAuthenticator(url, { pin = it }, {}, { error = it }).retryFetchPin()
        waitUntil { pin != null && error != null }
        // Exactly two fetches: one retry after the 429.
        assertEquals(2, dvr.hits["/dvr/auth/pin/fetch"])
    }

    @Test
    fun anAddressThatAnswersWithAnErrorIsReportedAndNotSaved() {
        // Every /status request gets a 500.
        answer("/status", 500 to "{}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
        DvrDiscovery.showConnectDialog(activity.findViewById(R.id.fragment_container), activity.supportFragmentManager) {}
        // The first option opens the address entry.
        dialog().listView.performItemClick(null, 0, 0)
        // Idles so the entry dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val entry = dialog()
        entry.findViewById<EditText>(ResourceIds.textEntry)!!.setText("127.0.0.1:${dvr.listeningPort}")
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The server saw one status request, and the dialog subtitle reports that no server was
        // found.
        waitUntil { dvr.hits["/status"] == 1 && dialog().findViewById<TextView>(ResourceIds.alertSubtitle)!!.text.startsWith("A Channels DVR server was not found") }
        // Nothing is saved and no client is set.
        assertEquals("", AppSettings.manualUrl)
        assertEquals(null, DvrDiscovery.server)
    }
}
