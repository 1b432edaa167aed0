package com.lanrivik.android.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.retentionSeconds
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    private var screen: MainScreen? = null

    @After
    fun close() {
        screen?.close()
    }

    private fun screen(tv: Boolean, paid: Boolean = true) = MainScreen(tv, paid).also { screen?.close(); screen = it }

    /** The TV sidebar and the touch tabs list the DVR's sections and open the one picked. */
    @Test
    fun theSectionShellListsAndOpensTheSections() {
        val tv = screen(tv = true)
        tv.open()
        assertEquals(listOf("On Now", "Guide", "Recordings", "Library", "Search"), tv.sideBarTitles())
        tv.click("Library", tv.sideBar().requireView())
        waitUntil { tv.find<LibraryFragment>() != null }

        val touch = screen(tv = false)
        touch.open()
        assertEquals(listOf("On Now", "Guide", "Library", "Search", "Settings"), touch.navTitles())
        touch.tab(R.id.library_tab)
        waitUntil { touch.find<LibraryFragment>() != null }
    }

    /** Coming back to the app keeps the touch tab's screen as the user left it. */
    @Test
    fun returningToTheAppKeepsTheTouchTabsScreen() {
        val touch = screen(tv = false)
        touch.open()
        touch.tab(R.id.library_tab)
        waitUntil { touch.find<LibraryFragment>() != null }
        val library = touch.find<LibraryFragment>()
        touch.leaveAndReturn()
        assertSame(library, touch.find<LibraryFragment>())
    }

    /** The DVR's library sections reach the touch tabs only with a paid subscription; the guide then comes from the tuners. */
    @Test
    fun anUnpaidDvrGivesTouchNoLibraryTabs() {
        val touch = screen(tv = false, paid = false)
        touch.open()
        assertEquals(listOf("On Now", "Guide", "Settings"), touch.navTitles())
        assertTrue(!DvrDiscovery.isConnected)
        // the TV sidebar asks only whether the DVR is on
        val tv = screen(tv = true, paid = false)
        tv.open()
        assertEquals(listOf("On Now", "Guide", "Recordings", "Library", "Search"), tv.sideBarTitles())
    }

    /** The guide starts at now, rounded down to the half hour, in half-hour slots; a cell is as wide as what is left of it. */
    @Test
    fun theGuideWindowStartsAtTheHalfHour() {
        val tv = screen(tv = true)
        tv.open("guide")
        val guide = tv.find<GuideFragment>()!!
        val aligned = guide.alignedNowMillis
        assertEquals(0, aligned % 1_800_000)
        assertTrue(tv.now * 1000 - aligned in 0 until 1_800_000)
        val timeline = guide.requireView().findViewById<RecyclerView>(R.id.timeline)
        assertEquals(listOf(Airing.localeTimeFormat.format(Date(aligned)), Airing.localeTimeFormat.format(Date(aligned + 1_800_000))),
            tv.texts(timeline).take(2))

        val (pilot, late) = tv.guideCells("7")
        val start = maxOf(aligned / 1000, tv.now - 600)
        assertEquals(((tv.now + 3000 - start) * guide.getGuideWidth() / 3600).toInt(), pilot.layoutParams.width)
        assertEquals(guide.getGuideWidth(), late.layoutParams.width)
    }

    /** Paging: a window already requested is not asked for again. */
    @Test
    fun theGuideAsksForEachWindowOnce() {
        val tv = screen(tv = true)
        tv.open("guide")
        val client = DvrDiscovery.server!!
        val loaded = client.lastGuideRequest
        // the loaded window reaches retentionSeconds past now; a focused airing asks to hold that much past its end
        tv.focus(tv.guideCells("7")[0])
        assertEquals(loaded + retentionSeconds * 1000, client.lastGuideRequest)
        tv.focus(tv.guideCells("7")[1])
        tv.focus(tv.guideCells("7")[0])
        assertEquals(loaded + retentionSeconds * 1000, client.lastGuideRequest)
    }

    /** The guide's channel filter: favourites first, then a chosen collection or genre, which is kept. */
    @Test
    fun theGuideFilterPicksTheChannels() {
        val tv = screen(tv = true)
        tv.open("guide")
        val guide = tv.find<GuideFragment>()!!
        assertEquals(listOf("7", "9"), guide.gridAdapter.getRowKeys())
        fun pick(filter: String) {
            tv.click(tv.texts(guide.requireView().findViewById(R.id.guide_filter)).single(), guide.requireView())
            tv.click(filter)
        }
        pick("HD")
        assertEquals(listOf("5"), guide.gridAdapter.getRowKeys())
        assertEquals("HD", AppSettings.getString("guide.filter", ""))
        pick("Kids")
        assertEquals(listOf("9"), guide.gridAdapter.getRowKeys())
        pick("All")
        assertEquals(listOf("5", "7", "9"), guide.gridAdapter.getRowKeys())
    }

    /** Live TV settings decide which channel collections the guide offers and whether it offers any. */
    @Test
    fun liveTvSettingsChangeTheGuidesFilters() {
        val tv = screen(tv = true)
        tv.open()
        tv.settings()
        tv.click("General")
        tv.click("Live TV")
        tv.click("HD Channels Collection")
        tv.click("Guide Channel Collections")
        tv.sideBar().selectEntry("guide")
        waitUntil { tv.find<GuideFragment>() != null }
        val guide = tv.find<GuideFragment>()!!
        tv.idle()
        assertEquals(View.GONE, guide.requireView().findViewById<View>(R.id.guide_filter).visibility)
        assertTrue(com.lanrivik.android.util.GuideProvider.getFilterItems().none { it.name == "HD" })
    }

    /** The start-up section offers the sections the device has: on TV the sidebar's, on touch the tabs'. */
    @Test
    fun theStartUpChoicesFollowTheDevice() {
        for (tv in listOf(true, false)) {
            val s = screen(tv)
            s.open()
            s.settings()
            s.click("General")
            s.click("Start Up")
            s.click("Start Up Section")
            val choices = listOf("Default", "Live TV", "On Now", "Guide", "Recordings", "Library", "Search")
            assertEquals(if (tv) listOf("Default", "Live TV", "On Now", "Guide", "Recordings", "Library")
                else listOf("Default", "Live TV", "On Now", "Guide", "Library"), s.texts().filter { it in choices })
        }
    }

    /** Live TV on return to the app plays the start-up channel as General → Start Up saves it, on TV and touch. */
    @Test
    fun liveTvOnReturnPlaysTheStartUpChannel() {
        for (tv in listOf(true, false)) {
            val s = screen(tv)
            AppSettings.startupLaunchType = "app_launch_resume"
            AppSettings.startupSection = "Live TV"
            s.open()
            ChannelSetter.saveChannelSelection(StartUpSettings.Either.Channel(GuideProvider.getEntry("9")!!.channel))
            while (s.started() != null) Unit
            s.leaveAndReturn()
            val intent = s.started() ?: throw AssertionError("tv=$tv: nothing started")
            assertEquals(PlayerActivity::class.java.name, intent.component?.className)
            assertEquals("9", intent.getStringExtra("channel"))
        }
    }
}
