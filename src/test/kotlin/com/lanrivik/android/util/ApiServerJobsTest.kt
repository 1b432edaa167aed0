package com.lanrivik.android.util

import android.content.Intent
import com.lanrivik.android.MainActivity
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.ui.MainTvFragment
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import com.lanrivik.stubs.dvr.DvrServerStandIn
import com.lanrivik.stubs.help.HelpServerStandIn
import com.sun.net.httpserver.HttpServer
import io.mpv.MpvPlayer
import io.mpv.PlayerState
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** An answer of the app's API server. */
internal class Reply(val code: Int, val type: String?, val location: String?, val bytes: ByteArray) {
    /**
     * decodeToString reads the bytes as UTF-8; an empty body gives an empty string.
     */
    val text get() = bytes.decodeToString()
    /**
     * Throws a JSONException when the body is not a JSON object, which fails the calling test at
     * that point.
     */
    val json get() = JSONObject(text)
}

/** Calls [path] on the app's API server over loopback from another thread, as a remote does, while the main looper runs. */
internal fun api(method: String, path: String, body: String? = null, type: String = "application/json",
                 accept: String = "*/*", base: String = "http://127.0.0.1:${ApiServer.port}"): Reply {
    // The worker sets exactly one of these: reply when the whole exchange succeeds, error when any
    // step throws first.
    var reply: Reply? = null
    var error: Throwable? = null
    // The request runs off the calling thread, so the test thread stays free to wait in waitUntil
    // while the server handles the call.
    thread {
        try {
            val c = URL(base + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            // Redirects come back as replies rather than being followed, so a test can read the
            // 302 and its Location header.
            c.instanceFollowRedirects = false
            // Asking for the connection to be closed keeps HttpURLConnection from reusing a
            // kept-alive socket for the next call.
            c.setRequestProperty("Connection", "close")
            c.setRequestProperty("Accept", accept)
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            // HttpURLConnection throws from inputStream on codes of 400 and above, so error bodies
            // such as "Not Found" are read from errorStream. errorStream may be null when there is
            // no body, and then the reply holds an empty array.
            val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
            reply = Reply(c.responseCode, c.contentType, c.getHeaderField("Location"), stream?.readBytes() ?: ByteArray(0))
        } catch (e: Throwable) {
            error = e
        }
    }
    waitUntil { reply != null || error != null }
    // A worker failure becomes the cause of the AssertionError, so the test report shows why no
    // answer came.
    return reply ?: throw AssertionError("no answer to $method $path", error)
}

/** The embedded server's jobs against the started app on a TV, with the DVR stand-in as its DVR. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ApiServerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started for every test, including those that never call start, and stopped again in stop.
     */
    private val dvr = DvrServerStandIn().start(advertise = false)
    /**
     * Unix seconds; the airings added in start begin 600 s before this and last 3600 s, so each
     * one is on air during the test.
     */
    private val now = System.currentTimeMillis() / 1000
    /** 10 s of MPEG-TS (src/test/resources/playback). */
    private val media = File(javaClass.getResource("/playback/sample.ts")!!.toURI()).path
    /**
     * Every controller built, in order. openStarted casts the first entry to MainActivity, so
     * start must run before anything else opens.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun stop() {
        (opened.lastOrNull()?.get() as? PlayerActivity)?.finishPlayback()
        // Closed newest first, so a player goes before the MainActivity under it.
        opened.reversed().forEach { it.close() }
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        dvr.stop()
    }

    /** Starts MainActivity on the stand-in (channels 1–3, 2 a favourite; paid) and waits for its guide. */
    private fun start(): MainActivity {
        // Three channels, of which only 2 is a favourite, each with one airing now. The favourite
        // and diagnostics tests count on exactly these.
        listOf("1", "2", "3").forEach {
            dvr.addChannel(it, "Channel $it", mapOf("Favorite" to (it == "2")))
            dvr.addAiring(it, "Show $it", now - 600, 3600)
        }
        // The diagnostics test reads this value back from the DVR status.
        dvr.subscriptionStatus = "active"
        // DvrDiscovery and HdhrDiscovery outlive each test's Application in this class loader
        DvrDiscovery.server = null
        HdhrDiscovery.devices.clear()
        AppSettings.manualUrl = dvr.baseUrl
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        waitUntil(30) { DvrDiscovery.server?.baseUrl == dvr.baseUrl && DvrDiscovery.isConnected &&
            GuideProvider.loadEntries().size == 3 && GuideProvider.getFilteredEntries("All").size == 3 }
        return main
    }

    /** Hands the activity the app last started to the system: a PlayerActivity opens, the running MainActivity gets it. */
    private fun openStarted(): Intent {
        // The oldest intent not yet handed over. If nothing was started it is null, and the
        // component access on the next line throws.
        val intent = shadowOf(app).nextStartedActivity
        val main = opened.first() as ActivityController<MainActivity>
        // An intent for MainActivity goes to the running instance as a new intent instead of
        // building a second one.
        if (intent.component?.className == MainActivity::class.java.name) main.newIntent(intent)
        else opened += Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        return intent
    }

    /**
     * Only valid after openStarted has opened a PlayerActivity as the last controller; otherwise
     * the cast throws.
     */
    private val player get() = opened.last().get() as PlayerActivity

    /** Plays a 10 s recording through the API and waits until mpv plays it. */
    private fun playRecording(title: String) {
        // The recording aired two hours ago and runs 10 s. Its Path names the bundled sample file,
        // and its EpisodeTitle is what statusReportsWhatPlays expects back as episode_title.
        val id = dvr.addRecording(title, now - 7200, 10, mapOf("EpisodeTitle" to "Pilot"), mapOf("Path" to media))
        start()
        // The guide can be ready before the client knows this recording, so the play request waits
        // until the id resolves.
        waitUntil { DvrDiscovery.server?.findRecording(id) != null }
        api("POST", "/api/play/recording/$id")
        openStarted()
        waitUntil(30) { MpvPlayer.getState() == PlayerState.PLAYING }
    }

    @Test
    fun helpPageIsHtmlForABrowserAndTextOtherwise() {
        val html = api("GET", "/api", accept = "text/html,*/*")
        assertTrue(html.type!!.startsWith("text/html"))
        assertEquals(app.resources.openRawResource(R.raw.api_html).readBytes().decodeToString(), html.text)
        val text = api("GET", "/api")
        assertTrue(text.type!!.startsWith("text/plain"))
        assertEquals(app.resources.openRawResource(R.raw.api_txt).readBytes().decodeToString(), text.text)
    }

    @Test
    fun statusReportsWhatPlays() {
        playRecording("Evening News")
        val status = api("GET", "/api/status").json
        assertEquals("playing", status.getString("status"))
        assertEquals("Evening News", status.getJSONObject("now_playing").getString("title"))
        assertEquals("Pilot", status.getJSONObject("now_playing").getString("episode_title"))
    }

    @Test
    fun favoriteChannelsListsTheGuideFavorites() {
        start()
        val favorites = JSONArray(api("GET", "/api/favorite_channels").text)
        assertEquals(1, favorites.length())
        assertEquals("2", favorites.getJSONObject(0).getString("number"))
        assertEquals("Channel 2", favorites.getJSONObject(0).getString("name"))
    }

    @Test
    fun transportControlsDriveThePlayer() {
        playRecording("Evening News")
        // The reply already reports paused, but mpv gets there afterwards, hence the wait that
        // follows.
        assertEquals("paused", api("POST", "/api/pause").json.getString("status"))
        waitUntil { MpvPlayer.getState() == PlayerState.PAUSED }
        api("POST", "/api/resume")
        waitUntil { MpvPlayer.getState() == PlayerState.PLAYING }
        // Toggling from playing gives paused, and the later skip_backward must leave it paused.
        api("POST", "/api/toggle_pause")
        waitUntil { MpvPlayer.getState() == PlayerState.PAUSED }
        api("POST", "/api/toggle_mute")
        waitUntil { MpvPlayer.getFlagProperty("mute") }
        // 7 s into the 10 s sample, so skip_backward can then be seen landing before 7.
        api("POST", "/api/seek/7")
        waitUntil { MpvPlayer.getPosition() >= 7 }
        api("POST", "/api/skip_backward")
        waitUntil { MpvPlayer.getPosition() < 7 && MpvPlayer.getState() == PlayerState.PAUSED }
        // stop reports stopped and leads the PlayerActivity to finish.
        assertEquals("stopped", api("POST", "/api/stop").json.getString("status"))
        waitUntil { player.isFinishing }
    }

    @Test
    fun channelUpDownAndPreviousTuneTheGuideChannels() {
        start()
        // Starting on 1 of channels 1 to 3: up gives 2, down gives 1, and previous goes back to
        // the channel tuned before, 2.
        api("POST", "/api/play/channel/1")
        openStarted()
        val tuned = { player.currentGuideEntry?.channel?.number }
        waitUntil { tuned() == "1" }
        api("POST", "/api/channel_up")
        waitUntil { tuned() == "2" }
        api("POST", "/api/channel_down")
        waitUntil { tuned() == "1" }
        api("POST", "/api/previous_channel")
        waitUntil { tuned() == "2" }
    }

    @Test
    fun playChannelOpensThePlayerOnIt() {
        start()
        api("POST", "/api/play/channel/3")
        assertEquals(PlayerActivity::class.java.name, openStarted().component?.className)
        waitUntil { player.currentGuideEntry?.channel?.number == "3" }
    }

    @Test
    fun navigateOpensTheGuideAndWakeupTheHomeScreen() {
        val main = start()
        val sideBar = (main.mainFragment as MainTvFragment).getSideBarFragment()!!
        // The guide counts as shown once the side-bar fragment tagged for the guide entry is
        // resumed.
        val guide = { sideBar.parentFragmentManager.findFragmentByTag("sidebar_entry-guide")?.isResumed == true }
        assertTrue(!guide())
        api("POST", "/api/navigate/guide")
        // navigate works by starting an activity, so the guide only shows after openStarted
        // delivers that intent.
        openStarted()
        waitUntil { guide() }

        // wakeup answers a plain "ok" and starts MainActivity without a tab extra.
        assertEquals("ok", api("POST", "/wakeup").text)
        val home = openStarted()
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertNull(home.getStringExtra("tab"))
    }

    @Test
    fun notifyShowsTheMessageOverThePlayer() {
        start()
        api("POST", "/api/play/channel/1")
        openStarted()
        val reply = api("POST", "/api/notify", """{"title":"Dinner","message":"Ready at 7"}""")
        assertEquals("Notification sent.", reply.json.getString("Success"))
        // The toast joins title and message with a newline.
        waitUntil { ShadowToast.showedToast("Dinner\nReady at 7") }
    }

    @Test
    fun remoteAccessSignInRedirectsAndItsConfirmationConnectsTheDvr() {
        val redirect = api("GET", "/auth")
        assertEquals(302, redirect.code)
        // The redirect's last parameter is the percent-encoded app redirect URI carrying this
        // device's local address.
        assertTrue(redirect.location, redirect.location!!.endsWith("&redirect_uri=com.dvrapp.tv%3A%2F%2F$localIpAddress"))

        // What the outside sign-in gives: a code for this server once the person approves it
        val pin = JSONObject(api("POST", "/dvr/auth/pin/fetch", base = dvr.baseUrl).text)
        dvr.approvePin(pin.getString("pin"))
        val code = api("POST", "/dvr/auth/pin/verify?token=${pin.getString("token")}", base = dvr.baseUrl).json.getString("code")
        // Clearing the client first means the final wait can only pass if the confirmation itself
        // connected the DVR.
        DvrDiscovery.server = null
        val done = api("GET", "/auth/confirm?server=${dvr.baseUrl}&code=$code")
        assertEquals(app.resources.openRawResource(R.raw.remote_success).readBytes().decodeToString(), done.text)
        waitUntil { DvrDiscovery.server?.baseUrl == dvr.baseUrl && AppSettings.remoteUrl == dvr.baseUrl }
    }

    @Test
    fun diagnosticsInfoDescribesTheDeviceDvrAndChannels() {
        start()
        val info = api("GET", "/diagnostics/info").json
        // The reason is empty because none was asked for.
        assertEquals("", info.getString("diagnostic_reason"))
        assertEquals(3, info.getJSONArray("channels").length())
        // Index 1 holds channel 2, the second channel start adds.
        assertEquals("Channel 2", info.getJSONArray("channels").getJSONObject(1).getString("Name"))
        assertEquals(dvr.subscriptionStatus, info.getJSONObject("dvr").getJSONObject("status").getString("subscription"))
    }

    @Test
    fun diagnosticsSubmitAnswersTheHelpId() {
        val help = HelpServerStandIn().start()
        try {
            AppSettings.putString("diagnostics.help_url", help.helpUrl)
            start()
            val reply = api("GET", "/diagnostics/submit")
            assertEquals(200, reply.code)
            // The body is the submission's id followed by a newline, and that single submission
            // must end up completed.
            assertEquals(help.submissions.single().id + "\n", reply.text)
            assertTrue(help.submissions.single().completed)
        } finally {
            help.stop()
        }
    }

    @Test
    fun diagnosticsSubmitAnswersAnErrorWhenAnUploadCannotConnect() {
        // a help host that signs the app's log to an address where nothing listens
        val help = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request under /help gets one submission whose only file, apk.log, has its
            // signed URL on loopback port 1, so the upload fails and the route should answer 500.
            createContext("/help") { x ->
                val body = """{"submission_identifier":"s1","entities":[{"name":"apk.log","signed_url":"http://127.0.0.1:1/u"}]}""".toByteArray()
                x.responseHeaders.add("Content-Type", "application/json")
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            // This is HttpServer.start inside apply, not the test's own start.
            start()
        }
        try {
            AppSettings.putString("diagnostics.help_url", "http://127.0.0.1:${help.address.port}/help")
            start()
            assertEquals(500, api("GET", "/diagnostics/submit").code)
        } finally {
            help.stop(0)
        }
    }

    @Test
    fun logAndHlsStackAreText() {
        start()
        val log = api("GET", "/log")
        assertTrue(log.type!!.startsWith("text/plain"))
        // The log must name the DVR the app connected to.
        assertTrue(log.text, log.text.contains("DVR ${dvr.baseUrl}"))
        // The version line appears in the default /log but not in /log?show=all.
        assertTrue(log.text.contains("4.0.1 (209202324 store)") && !api("GET", "/log?show=all").text.contains("4.0.1 (209202324 store)"))
        val stack = api("GET", "/hls/stack")
        assertEquals(200, stack.code)
        assertTrue(stack.type!!.startsWith("text/plain"))
    }

    @Test
    fun speedTestServesItsPageWorkerAndData() {
        val asset = { name: String -> app.assets.open(name).readBytes() }
        assertArrayEquals(asset("speedtest/speedtest.html"), api("GET", "/speedtest").bytes)
        assertArrayEquals(asset("speedtest/speedtest_worker.min.js"), api("GET", "/speedtest/worker.js").bytes)
        assertEquals(0, api("GET", "/speedtest/empty").bytes.size)
        // With ckSize=1 the garbage body must be exactly 2 × 1048576 bytes.
        assertEquals(2 * 1048576, api("GET", "/speedtest/garbage?ckSize=1").bytes.size)
    }

    @Test
    fun dvrFixturesAreServedOnlyOnStagingBuilds() {
        // This test build answers 404 on the fixtures route.
        assertEquals(404, api("GET", "/fixtures/recorder/devices").code)
    }
}
