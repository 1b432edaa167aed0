package com.lanrivik.android

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.ui.MainTvFragment
import com.lanrivik.android.util.AppSettings
import com.lanrivik.app.R
import com.lanrivik.stubs.dvr.DvrServerStandIn
import com.squareup.moshi.Moshi
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app's entry points on a TV, each from its start, with the DVR stand-in as the app's saved DVR address. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class EntryPointsTest {
    private val dvr = DvrServerStandIn()
    private val app get() = RuntimeEnvironment.getApplication() as ChannelsApp
    private lateinit var show: String
    private lateinit var episode: String
    private lateinit var movie: String

    @Before
    fun startDvr() {
        dvr.start(advertise = false)
        // One day before now, in seconds since the epoch.
        val aired = System.currentTimeMillis() / 1000 - 86400
        movie = dvr.addRecording("Galaxy Quest", aired, 6000, mapOf("Categories" to listOf("Movie")))
        show = dvr.addGroup("Star Trek")
        // The GroupID field puts the episode in the Star Trek group.
        episode = dvr.addRecording("Star Trek", aired, 3600, fields = mapOf("GroupID" to show))
        // DvrDiscovery outlives each test's Application in this class loader
        DvrDiscovery.server = null
        AppSettings.manualUrl = dvr.baseUrl
    }

    @After
    fun stopDvr() {
        // Stops the connection's event pipe before the reference is dropped, so it doesn't keep
        // running into the next test.
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        dvr.stop()
    }

    /** Starts MainActivity with [intent] and waits until the DVR's library and side bar are loaded. */
    private fun launch(intent: Intent = Intent()): ActivityController<MainActivity> {
        // setClass makes the intent explicit, and setup() runs the activity through create, start
        // and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        // Waits until both the DVR data and the side bar's dvr_library entry exist, because tests
        // act on either one.
        waitUntil { loaded() && sideBar(controller.get())?.getEntriesList()?.any { it.name == "dvr_library" } == true }
        return controller
    }

    private fun loaded() = DvrDiscovery.server?.run { groups.containsKey(show) && recordings.containsKey(movie) } == true

    private fun sideBar(main: MainActivity) = (main.mainFragment as MainTvFragment).getSideBarFragment()

    /**
     * The sidebar_container fragment is tagged "sidebar_entry-" plus its section, so a tag of
     * "sidebar_entry-guide" gives "guide".
     */
    private fun section(main: MainActivity) =
        sideBar(main)?.parentFragmentManager?.findFragmentById(R.id.sidebar_container)?.tag?.removePrefix("sidebar_entry-")

    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("channels://com.lanrivik.app$path"))

    /**
     * Collects the text of every TextView under the view, searching the tree depth-first.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Counts a page only once it is resumed, so a fragment that is added but not yet resumed is
     * ignored.
     */
    private fun shown(main: MainActivity, tag: String): Fragment? = main.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed }

    @Test
    fun tabExtraOpensThatSection() {
        val main = launch(Intent().putExtra("tab", "guide")).get()
        waitUntil { section(main) == "guide" }
        // Opening a section through the extra also saves it as the last tab.
        assertEquals("guide", AppSettings.lastTab)
    }

    @Test
    fun playLinksStartThePlayerOnTheChannelOrRecording() {
        val controller = launch()
        // newIntent delivers the link to the running activity, as a second link would while the
        // app is open.
        controller.newIntent(link("/play/channel/7"))
        // nextStartedActivity removes the intent from the queue, so the next call returns the
        // following start.
        val channel = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, channel.component?.className)
        assertEquals("7", channel.getStringExtra("channel"))
        controller.newIntent(link("/play/recording/$episode"))
        assertEquals(episode, shadowOf(controller.get()).nextStartedActivity.getStringExtra("recording"))
    }

    @Test
    fun groupAndMovieLinksOpenTheirPages() {
        // the launch intent at a cold start, as a search suggestion opens it
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("/dvr/group/$show").setClass(app, MainActivity::class.java)).setup()
        val main = controller.get()
        waitUntil { shown(main, "group") != null }
        assertTrue(texts(shown(main, "group")!!.view).contains("Star Trek"))
        controller.newIntent(link("/dvr/movie/$movie"))
        waitUntil { shown(main, "movie") != null }
        assertTrue(texts(shown(main, "movie")!!.view).contains("Galaxy Quest"))
        // a group the DVR doesn't have shows an empty page
        controller.newIntent(link("/dvr/group/unknown"))
        waitUntil { shown(main, "group") != null }
        assertFalse(texts(shown(main, "group")!!.view).contains("Star Trek"))
    }

    @Test
    fun remoteAuthLinkConfirmsTheCodeOnceThenShowsTheFailure() {
        val controller = launch()
        val code = pairingCode()
        // The server URL is encoded so its ':' and '/' survive as a query parameter.
        val auth = link("/remoteauth?server=${Uri.encode(dvr.baseUrl)}&code=$code")
        controller.newIntent(auth)
        // Success is observed as the remote URL being saved.
        waitUntil { AppSettings.remoteUrl == dvr.baseUrl }
        assertFalse(failureShown())
        // The stand-in takes each code once
        controller.newIntent(auth)
        // The second attempt with the same code is rejected, and the app shows the failure dialog.
        waitUntil { failureShown() }
    }

    /**
     * Matches any dialog that is still showing and has the failure text anywhere in its view tree.
     */
    private fun failureShown() = ShadowDialog.getShownDialogs().any {
        it.isShowing && texts(it.window!!.decorView).contains("DVR Access Failure")
    }

    /** The code the DVR's PIN pairing hands out once a person approves the PIN. */
    private fun pairingCode(): String {
        // An untyped Map adapter: Moshi decodes the JSON object into a map of strings to plain
        // values.
        val json = Moshi.Builder().build().adapter(Map::class.java)
        fun post(path: String) = (URL(dvr.baseUrl + path).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            json.fromJson(inputStream.reader().readText())!!
        }
        val pin = post("/dvr/auth/pin/fetch")
        // Stands in for the person approving the PIN. Until then, verify would give no code.
        assertTrue(dvr.approvePin(pin["pin"] as String))
        // The token from fetch ties verify to the same PIN.
        return post("/dvr/auth/pin/verify?token=${pin["token"]}")["code"] as String
    }

    @Test
    fun remoteKeysOpenSections() {
        val main = launch().get()
        // The remote's DVR key opens the library section in the running activity.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DVR))
        waitUntil { section(main) == "dvr_library" }
        // F3 (green) opens the shortcut set for it, Guide by default
        assertTrue(main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN)))
        // The shortcut starts a new MainActivity from the application context, so it is read from
        // the app's queue, not the activity's.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("guide", started.getStringExtra("tab"))
    }

    @Test
    fun accessibilityServiceTakesTheRemoteButtonsSystemWide() {
        val service = Robolectric.setupService(RemoteButtonAccessibilityService::class.java)
        // What the system calls (protected) with each key it filters
        val onKey = RemoteButtonAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun key(action: Int, code: Int) = onKey.invoke(service, KeyEvent(action, code)) as Boolean
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DVR))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("dvr_library", started.getStringExtra("tab"))
        // The release is consumed too but opens nothing; other keys pass through
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DVR))
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        // The DVR-press start was already taken from the queue, so null shows that neither the
        // release nor KEYCODE_A started anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bootCompletedConnectsToTheSavedDvr() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast alone must lead the app to load and connect.
        waitUntil { app.loaded }
        assertEquals(dvr.baseUrl, DvrDiscovery.server?.baseUrl)
    }

    @Test
    fun globalSearchSuggestsMoviesAndShowsFromTheDvr() {
        // Sets up the app with an empty callback and no activity, as it is when only the search
        // provider is queried.
        app.setup { }
        waitUntil { loaded() }
        // The query text is passed as the selection argument.
        fun suggest(text: String) = app.contentResolver.query(Uri.parse("content://com.lanrivik.app.search/search_suggest_query"),
            null, " ?", arrayOf(text), null)!!.use { c ->
            generateSequence { if (c.moveToNext()) listOf(SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID).map { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
        }
        // The data URI holds only the path, and the id goes in its own column, so the movie gives
        // exactly one row.
        assertEquals(listOf(listOf("Galaxy Quest", "channels://com.lanrivik.app/dvr/movie", movie)), suggest("galaxy quest"))
        assertEquals(listOf(listOf("Star Trek", "channels://com.lanrivik.app/dvr/group", show)), suggest("star trek"))
    }

    @Test
    fun returningToTheForegroundReconnectsToTheSavedDvr() {
        val controller = launch()
        // Sends the activity to the background.
        controller.pause().stop()
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        // Runs any pending main-thread work, so a reconnect while stopped would already have set
        // the server.
        shadowOf(Looper.getMainLooper()).idle()
        // Confirms that nothing reconnected while the activity was stopped.
        assertNull(DvrDiscovery.server)
        // Going back to the foreground must reconnect to the saved address.
        controller.start()
        waitUntil { DvrDiscovery.server != null }
        assertEquals(dvr.baseUrl, DvrDiscovery.server!!.baseUrl)
    }
}
