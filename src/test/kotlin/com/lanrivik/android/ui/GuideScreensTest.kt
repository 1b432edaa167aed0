package com.lanrivik.android.ui

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.MainActivity
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.retentionSeconds
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import com.lanrivik.stubs.dvr.DvrServerStandIn
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The program's start for the screen tests: the DVR stand-in seeded with a small lineup and set as the app's
 * manual DVR address, then MainActivity from its launch intent (the `tab` extra), on TV or touch.
 * Channels 5 (HD), 7 and 9 (favourites); 7 has a show on now and one coming up.
 */
internal class MainScreen(val tv: Boolean, paid: Boolean = true, withDvr: Boolean = true) {
    val dvr: DvrServerStandIn? = if (withDvr) DvrServerStandIn().start(advertise = false) else null
    val now = System.currentTimeMillis() / 1000
    lateinit var activity: MainActivity
    private lateinit var main: ActivityController<MainActivity>
    private val controllers = mutableListOf<ActivityController<*>>()

    init {
        // a fresh install
        AppSettings.prefs.edit().clear().commit()
        // tall enough that a settings list shows all its rows
        RuntimeEnvironment.setQualifiers(if (tv) "+w960dp-h1600dp-television" else "w411dp-h1600dp")
        // TV remotes move focus; there is no touch
        InstrumentationRegistry.getInstrumentation().setInTouchMode(!tv)
        AppSettings.lastShownWhatsNew = "4.0.0"
        // Play To (a job of its own) would first ask where to play once a TV app is announced nearby
        AppSettings.isPlayToEnabled = false
        dvr?.run {
            if (paid) subscriptionStatus = "active"
            addChannel("5", "KFIVE", mapOf("HD" to true))
            addChannel("7", "KSEVEN", mapOf("Favorite" to true))
            addChannel("9", "KNINE", mapOf("Favorite" to true))
            addAiring("5", "Five News", now - 600, 3600, mapOf("EpisodeTitle" to "Evening Edition", "Categories" to listOf("News")))
            addAiring("7", "Seven Show", now - 600, 3600, mapOf("EpisodeTitle" to "Pilot"))
            addAiring("7", "Late Show", now + 3000, 3600, mapOf("EpisodeTitle" to "Guest Night"))
            addAiring("9", "Nine Kids", now - 600, 3600, mapOf("EpisodeTitle" to "Puppets", "Genres" to listOf("Children")))
            AppSettings.manualUrl = baseUrl
        }
    }

    /** Starts MainActivity as the launcher (or a `tab` link) does and waits until it shows the DVR's guide. */
    fun open(tab: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        tab?.let { intent.putExtra("tab", it) }
        main = Robolectric.buildActivity(MainActivity::class.java, intent).also { controllers += it }.setup()
        activity = main.get()
        if (dvr != null) waitUntil { DvrDiscovery.server?.baseUrl == dvr.baseUrl }
        // keeps the test to its own stand-in: no DVR that other programs on this machine advertise
        runCatching { waitUntil(2) { DvrDiscovery.discovering } }
        DvrDiscovery.discoveryHelper.stopDiscovery()
        if (dvr == null) {
            // with no DVR the app shows once discovery gives up (DiscoveryRetryTask, after 5 s)
            idle(6000)
            waitUntil { activity.supportFragmentManager.findFragmentByTag("main") != null }
        } else {
            waitUntil { HdhrDiscovery.devices["VIRTUAL"] != null }
            waitUntil { !DvrDiscovery.isConnected || GuideProvider.loadEntries().isNotEmpty() }
        }
        idle()
        return activity
    }

    fun <T : android.app.Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    fun close() {
        ShadowDialog.getShownDialogs().forEach { runCatching { it.dismiss() } }
        controllers.reversed().forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; runCatching { c.destroy() } }
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        DvrDiscovery.serviceFound = false
        ChannelsApp.instance.loaded = false
        HdhrDiscovery.devices.clear()
        HdhrDiscovery.guide = null
        dvr?.stop()
    }

    fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The top window: the newest dialog still showing, else the activity. */
    fun top(): View = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: activity.window.decorView

    fun texts(view: View = top()): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun waitFor(text: String, root: () -> View = ::top) = waitUntil { text in texts(root()) }

    fun views(view: View = top()): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Clicks the shown text as a tap (or the remote's OK) does: on the nearest view that takes clicks. */
    fun click(text: String, root: View = top()) {
        runCatching { waitUntil(5) { views(root).any { it is TextView && it.isShown && it.text.toString() == text } } }
            .onFailure { throw AssertionError("no \"$text\" among ${texts(root)}") }
        var v: View = views(root).first { it is TextView && it.isShown && it.text.toString() == text }
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        idle()
    }

    /** Opens a touch tab as a tap on the bottom navigation does. */
    fun tab(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigation).findViewById<View>(id).performClick()
        idle()
    }

    /** Opens Settings as the user does: the sidebar's settings button (TV) or the Settings tab (touch). */
    fun settings() {
        if (tv) sideBar().requireView().findViewById<View>(R.id.sidebar_btn_settings).performClick() else tab(R.id.settings_tab)
        idle()
    }

    /** Sends a request to the stand-in, as another client of the DVR would. */
    fun http(method: String, path: String, body: String? = null) {
        val c = java.net.URL(dvr!!.baseUrl + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        body?.let { c.doOutput = true; c.outputStream.use { o -> o.write(it.toByteArray()) } }
        assertEquals(200, c.responseCode)
    }

    /** The shown fragment of that type, wherever the screens nest it. */
    inline fun <reified T : Fragment> find(): T? = find(activity.supportFragmentManager, T::class.java)

    fun <T : Fragment> find(fm: FragmentManager, type: Class<T>): T? = fm.fragments.asSequence()
        .flatMap { sequenceOf(it.takeIf { f -> type.isInstance(f) && f.isResumed && !f.isHidden }) + sequenceOf(find(it.childFragmentManager, type)) }
        .filterNotNull().firstOrNull()?.let { type.cast(it) }

    fun sideBar() = (activity.mainFragment as MainTvFragment).getSideBarFragment()!!

    fun sideBarTitles() = sideBar().requireView().findViewById<ViewGroup>(R.id.sidebar_items)
        .let { g -> (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(R.id.sidebar_button_title).text.toString() } }

    fun navTitles() = activity.findViewById<BottomNavigationView>(R.id.navigation).menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    /** The guide cells of the channel's row, left to right. */
    fun guideCells(channel: String): List<GuideCell> {
        val guide = find<GuideFragment>()!!
        val grid = guide.requireView().findViewById<RecyclerView>(R.id.guide_grid)
        waitUntil { guide.gridAdapter.getRowKeys().indexOf(channel).let { it >= 0 && grid.findViewHolderForAdapterPosition(it) != null } }
        val row = grid.findViewHolderForAdapterPosition(guide.gridAdapter.getRowKeys().indexOf(channel))!!.itemView
        val programs = row.findViewById<RecyclerView>(R.id.programs)
        return (0 until programs.childCount).mapNotNull { programs.getChildAt(it) as? GuideCell }.filter { it.isShown }
    }

    fun cellTitles(channel: String) = guideCells(channel).map { (it.findViewById<TextView>(R.id.title)).text.toString() }

    /** Focus moved there by the remote. */
    fun focus(view: View) {
        view.requestFocus()
        assertTrue(view.isFocused)
        idle()
    }

    /** The next intent the app handed to startActivity(ForResult), if any. */
    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Hands MainActivity (singleTask) an intent the app started for it, as the system does. */
    fun deliver(intent: Intent) {
        main.newIntent(intent)
        idle()
    }

    /** The user leaves the app and comes back to it. */
    fun leaveAndReturn() {
        main.pause().stop().restart().resume()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class GuideScreensTest {
    private var screen: MainScreen? = null

    private fun screen(tv: Boolean, paid: Boolean = true) = MainScreen(tv, paid).also { screen = it }

    @After
    fun close() {
        ShadowDialog.getShownDialogs().forEach { runCatching { it.dismiss() } }
        screen?.close()
    }

    /** The guide shows the DVR's favourite channels with their airings, on TV (sidebar link) and touch (tab). */
    @Test
    fun theGuideShowsTheDvrLineupOnTvAndTouch() {
        val tv = screen(tv = true)
        tv.open("guide")
        assertEquals(listOf("7", "9"), tv.find<GuideFragment>()!!.gridAdapter.getRowKeys())
        assertEquals(listOf("Seven Show", "Late Show"), tv.cellTitles("7"))
        // the TV details panel shows the first row's airing on now
        tv.waitFor("Seven Show")
        tv.close()

        val touch = screen(tv = false)
        touch.open()
        touch.tab(R.id.guide_tab)
        // a phone shows the first half hour or so
        assertEquals("Seven Show", touch.cellTitles("7")[0])
        assertEquals(listOf("Nine Kids"), touch.cellTitles("9"))
    }

    /** OK on an airing on now (TV) or a tap on the channel (touch) starts the player on that channel. */
    @Test
    fun watchingFromTheGuideStartsThePlayerOnTheChannel() {
        val tv = screen(tv = true)
        tv.open("guide")
        tv.guideCells("9")[0].performClick()
        tv.idle(200)
        val intent = tv.started()!!
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertEquals("9", intent.getStringExtra("channel"))
        assertEquals("Favorites", intent.getStringExtra("filter"))
        tv.close()

        val touch = screen(tv = false)
        touch.open()
        touch.tab(R.id.guide_tab)
        (touch.guideCells("7")[0].row as View).performClick()
        assertEquals("7", touch.started()!!.getStringExtra("channel"))
    }

    /** A coming airing opens its details (the airing modal) instead of playing. */
    @Test
    fun aComingAiringOpensItsDetails() {
        val tv = screen(tv = true)
        tv.open("guide")
        tv.guideCells("7")[1].performClick()
        tv.idle(200)
        assertEquals(null, tv.started())
        tv.waitFor("Late Show")
        assertTrue(tv.texts().contains("Guest Night"))
    }

    /** Moving to an airing near the end of the loaded window fetches the next window of the DVR guide. */
    @Test
    fun scrollingTowardsTheEndOfTheGuideFetchesItsNextWindow() {
        val tv = screen(tv = true)
        tv.dvr!!.addAiring("7", "Night Film", tv.now + 30000, 7200, mapOf("EpisodeTitle" to "Part Two"))
        tv.open("guide")
        val client = DvrDiscovery.server!!
        val loaded = client.lastGuideRequest
        assertTrue(client.guideEntries.none { e -> e.airings.any { it.title == "Night Film" } })

        tv.focus(tv.guideCells("7")[1])
        waitUntil { client.guideEntries.any { e -> e.airings.any { it.title == "Night Film" } } }
        assertEquals(loaded + retentionSeconds * 1000, client.lastGuideRequest)
        // the channel's row shows it when scrolled to
        val programs = tv.guideCells("7")[0].parent as RecyclerView
        programs.scrollToPosition(programs.adapter!!.itemCount - 1)
        tv.idle()
        assertTrue("Night Film" in tv.cellTitles("7"))
    }

    /** On Now shows a card a channel with what is on now, on TV (link) and touch (first tab). */
    @Test
    fun onNowShowsTheCurrentProgrammes() {
        val tv = screen(tv = true)
        tv.open("on_now")
        assertEquals(listOf("7", "9"), tv.find<OnNowFragment>()!!.onNowAdapter.channelNumbers)
        tv.waitFor("KSEVEN")
        tv.close()

        val touch = screen(tv = false)
        touch.open()
        assertEquals(listOf("7", "9"), touch.find<OnNowFragment>()!!.onNowAdapter.channelNumbers)
        touch.waitFor("K\nS\nE\nV\nE\nN")
        // a tap on a channel with an airing on now opens the airing's details on a phone
        touch.click("K\nS\nE\nV\nE\nN")
        touch.waitFor("Seven Show")
    }

    /** A touch on an On Now card that turns into a scroll (down, then cancel) leaves On Now free to refresh. */
    @Test
    fun aTouchThatBecomesAScrollLeavesOnNowUnsuspended() {
        val touch = screen(tv = false)
        touch.open()
        val onNow = touch.find<OnNowFragment>()!!
        touch.waitFor("K\nS\nE\nV\nE\nN")
        val card = touch.views(onNow.getRecyclerView()!!.findViewHolderForAdapterPosition(0)!!.itemView).first { it is OnNowImageCard }
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(onNow.suspended)
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        assertFalse(onNow.suspended)
    }

    /** The On Now card menu favourites or hides a channel; the choice is kept with the tuner's channel states. */
    @Test
    fun theCardMenuFavouritesAndHidesChannels() {
        val tv = screen(tv = true)
        AppSettings.putString("on-now.filter", "All")
        tv.open("on_now")
        val onNow = tv.find<OnNowFragment>()!!
        fun card(n: Int) = onNow.getRecyclerView()!!.findViewHolderForAdapterPosition(n)!!.itemView

        card(0).performLongClick()
        tv.idle()
        assertTrue(tv.texts().containsAll(listOf("KFIVE", "Channel 5", "Record", "Favorite", "Hide")))
        tv.click("Favorite")
        assertTrue(HdhrDiscovery.devices["VIRTUAL"]!!.channels.first { it.guideNumber == "5" }.isFavorite)
        assertTrue("5=f" in AppSettings.getStringArray("devices.VIRTUAL.channelState"))

        card(0).performLongClick()
        tv.idle()
        tv.click("Hide")
        assertEquals(listOf("7", "9"), onNow.onNowAdapter.channelNumbers)
        assertTrue("5=h" in AppSettings.getStringArray("devices.VIRTUAL.channelState"))
    }

    /** On TV, "Rearrange Channels" lets the remote move a favourite; the new order is saved. */
    @Test
    fun rearrangingMovesAFavouriteAndSavesTheOrder() {
        val tv = screen(tv = true)
        tv.open("on_now")
        val onNow = tv.find<OnNowFragment>()!!
        assertEquals(listOf("7", "9"), onNow.onNowAdapter.channelNumbers)
        val grid = onNow.getRecyclerView()!!
        val card = grid.findViewHolderForAdapterPosition(0)!!.itemView

        card.performLongClick()
        tv.idle()
        tv.click("Rearrange Channels")
        assertTrue(onNow.isWobbling)
        val inner = tv.views(card).first { it is OnNowImageCard }
        inner.performClick()
        grid.focusSearch(inner, View.FOCUS_RIGHT)
        assertEquals(listOf("9", "7"), onNow.onNowAdapter.channelNumbers)
        assertEquals(listOf("9", "7"), AppSettings.favoritesOrder.toList())
    }

    /** The player opened from the guide shows the favourites guide; choosing another channel there switches to it. */
    @Test
    fun thePlayersFavouritesGuideSwitchesChannels() {
        val tv = screen(tv = true)
        tv.open("guide")
        tv.guideCells("7")[0].performClick()
        tv.idle(200)
        val player = tv.start(PlayerActivity::class.java, tv.started()!!)
        waitUntil { player.supportFragmentManager.fragments.any { it is com.lanrivik.android.FavoritesGuideFragment } }
        // OK on the remote brings up the player's menu with the favourites guide
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        tv.idle()
        val favorites = player.supportFragmentManager.fragments.first { it is com.lanrivik.android.FavoritesGuideFragment }
        val grid = favorites.requireView().findViewById<HorizontalGridView>(R.id.channels_grid)
        waitUntil { (0 until grid.childCount).any { "KNINE" in tv.texts(grid.getChildAt(it)) } }
        val nine = (0 until grid.childCount).map { grid.getChildAt(it) }.first { "KNINE" in tv.texts(it) }
        tv.focus(nine)
        assertTrue(tv.texts(favorites.requireView()).toString(), tv.texts(favorites.requireView()).containsAll(listOf("9", "Nine Kids")))
        tv.views(nine).last { it.hasOnClickListeners() }.performClick()
        assertEquals("9", AppSettings.currentChannel)
        assertEquals("9", player.currentGuideEntry?.channel?.number)
    }

    /** The start-up section opens at launch instead of the last tab, on TV and touch. */
    @Test
    fun theStartUpSectionOpensAtLaunch() {
        val tv = screen(tv = true)
        AppSettings.lastTab = "on_now"
        AppSettings.startupSection = "Guide"
        tv.open()
        assertTrue(tv.find<GuideFragment>() != null)
        tv.close()

        val touch = screen(tv = false)
        AppSettings.lastTab = "on_now"
        AppSettings.startupSection = "Guide"
        touch.open()
        assertTrue(touch.find<GuideFragment>() != null)
    }
}
