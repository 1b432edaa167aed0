package com.lanrivik.android.ui

import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.formatByteSize
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private var screen: MainScreen? = null

    @After
    fun close() {
        screen?.close()
    }

    /** Runs [block] on a TV screen, then on a touch screen, each freshly opened on the seeded stand-in. */
    private fun both(withDvr: Boolean = true, block: (MainScreen) -> Unit) = listOf(true, false).forEach { tv ->
        screen?.close()
        block(MainScreen(tv, withDvr = withDvr).also { screen = it })
    }

    private fun open(tv: Boolean) = MainScreen(tv).also { screen = it; it.open() }

    /** Settings, then its menu entry, then (optionally) an entry of that list. */
    private fun MainScreen.go(vararg path: String) {
        settings()
        path.forEach { click(it) }
    }

    /** Settings shows the DVR connection, its disk and its schedule, pass and trash counts, and the menu. */
    @Test
    fun settingsHomeShowsTheDvrAndItsCounts() = both { s ->
        s.http("POST", "/dvr/rules/new", """{"Name":"Late Show","EQ":{"Title":"Late Show"}}""")
        val old = s.dvr!!.addRecording("Old Show", s.now - 90000, 1800)
        s.http("DELETE", "/dvr/files/$old")
        s.open()
        s.settings()
        s.waitFor("Connected: 127.0.0.1")
        waitUntil { s.texts().containsAll(listOf("1 scheduled recording", "1 pass", "1 item")) }
        assertTrue(s.texts().any { it.endsWith("% used") })
        val disk = DvrDiscovery.server!!.info!!.disk!!
        assertTrue(s.texts().toString(), formatByteSize(disk.used) + " of " + formatByteSize(disk.total) in s.texts())
        assertTrue(s.texts().containsAll(listOf("Manage Sources", "General", "Library", "Playback", "Support")))
        // A release build offers no Debug settings
        assertFalse("Debug" in s.texts())
    }

    /** Manage Sources lists the DVR's virtual tuner and the lineup options. */
    @Test
    fun manageSourcesListsTheDvrsTuner() = both { s ->
        s.open()
        s.go("Manage Sources")
        s.waitFor("Virtual Channels")
        assertTrue(s.texts().toString(), s.texts().containsAll(listOf("Lineup Order", "Stack Duplicates")))
    }

    /** General → Start Up stores the chosen section and shows it. */
    @Test
    fun startUpStoresTheChosenSection() {
        val s = open(tv = true)
        s.go("General", "Start Up", "Start Up Section")
        s.click("Guide")
        assertEquals("Guide", AppSettings.startupSection)
        assertTrue("Guide" in s.texts())
    }

    /** General → Manage Navigation switches a sidebar section off. */
    @Test
    fun manageNavigationHidesASidebarSection() {
        val s = open(tv = true)
        assertTrue("Recordings" in s.sideBarTitles())
        s.go("General", "Manage Navigation", "Recordings")
        waitUntil { "Recordings" !in s.sideBarTitles() }
        assertFalse(AppSettings.tabEnabled("Recordings"))
    }

    /** A remote shortcut chosen in General → Remote Shortcuts opens its section when the key is pressed. */
    @Test
    fun aRemoteShortcutOpensItsSection() {
        val s = open(tv = true)
        s.go("General", "Remote Shortcuts", "Red Button")
        s.click("Guide")
        assertEquals("Guide", AppSettings.getRemoteShortcutF2())
        s.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
        s.deliver(s.started()!!)
        waitUntil { s.find<GuideFragment>() != null }
    }

    /** Kids Only Mode leaves only the kids' sections in the sidebar and the tabs. */
    @Test
    fun kidsOnlyModeReshapesTheSections() = both { s ->
        s.open()
        s.go("General", "Kids Only Mode")
        s.waitFor("Kids Only Mode Enabled")
        assertTrue(AppSettings.isKidsOnlyMode)
        if (s.tv) waitUntil { s.sideBarTitles() == listOf("On Now", "Guide", "TV Shows", "Movies") }
        else waitUntil { s.navTitles() == listOf("On Now", "Guide", "TV Shows", "Movies", "Settings") }
    }

    /** Library → Kids Section adds the Kids section and its advanced settings. */
    @Test
    fun theKidsSectionSettingAddsTheKidsSection() {
        val s = open(tv = true)
        s.go("Library")
        s.waitFor("Continue Watching")
        s.click("Kids Section")
        s.waitFor("Kids Section Enabled")
        s.click("No Thanks")
        assertTrue(AppSettings.isKidsSection)
        waitUntil { s.sideBar().getEntriesList().any { it.name == "kids" } }
        s.waitFor("Advanced")
    }

    /** With no DVR, Settings offers the Plus page, which shows the app's marketing page. */
    @Test
    fun withNoDvrSettingsOffersThePlusPage() = both(withDvr = false) { s ->
        s.open()
        s.settings()
        s.waitFor("Connect to Channels")
        s.activity.findViewById<View>(R.id.marketing_button).performClick()
        s.idle()
        val page = s.find<PlusMarketingFragment>()!!.requireView() as WebView
        assertEquals("file:///android_asset/marketing/plus-marketing.html", shadowOf(page).lastLoadedUrl)
        assertTrue(s.activity.assets.open("marketing/plus-marketing.html").reader().readText().contains("<h1>Channels Plus</h1>"))
    }

    /** Playback lists the DVR's streaming and commercial options (Play To only on touch), and Advanced video toggles. */
    @Test
    fun playbackSettingsFollowTheDevice() = both { s ->
        s.open()
        s.go("Playback")
        s.waitFor("Commercial Skipping")
        assertTrue(s.texts().toString(), s.texts().containsAll(listOf("Streaming Quality", "Resume Playback", "Signal Notifications")))
        assertEquals(!s.tv, "Play To Your TV" in s.texts())
        s.click("Advanced")
        s.waitFor("Stretch Video To Fit")
        val before = AppSettings.isStretchToFit
        s.click("Stretch Video To Fit")
        assertEquals(!before, AppSettings.isStretchToFit)
    }

    /** Debug settings, where the menu hosts them, switch the legacy tuner streaming. */
    @Test
    fun debugSettingsSwitchLegacyStreaming() {
        val s = open(tv = true)
        s.settings()
        val settings = s.find<SettingsFragment>()!!
        settings.parentFragmentManager.beginTransaction().addToBackStack("Debug").replace(R.id.settings_subframe, DebugSettings()).commit()
        s.idle()
        s.click("Legacy HDHomeRun Streaming")
        assertTrue(AppSettings.legacyHdhr)
        assertTrue("On" in s.texts())
    }

    /** A setting the DVR sets for all its clients is applied and cannot be changed here. */
    @Test
    fun aServerSideSettingIsAppliedAndLocked() {
        val s = MainScreen(tv = true).also { screen = it }
        s.dvr!!.setSetting("general.startupsection.section", "Guide")
        s.open()
        assertEquals("Guide", AppSettings.startupSection)
        s.go("General", "Start Up")
        s.waitFor("Start Up Section")
        s.click("Start Up Section")
        assertFalse(s.views().any { it is android.widget.TextView && it.text == "Live TV" })
        assertEquals("Guide", AppSettings.startupSection)
    }

    /** In kiosk mode the Settings place shows About with the app's name and version. */
    @Test
    fun kioskModeShowsAbout() = both { s ->
        AppSettings.setKioskMode(true)
        s.open()
        if (s.tv) s.settings() else s.tab(R.id.about_tab)
        s.waitFor(s.activity.getString(R.string.app_name) + " 4.0.1")
        assertTrue(s.find<SettingsFragment>() == null)
    }

    /** What's New shows once, at the first start. */
    @Test
    fun whatsNewShowsAtTheFirstStart() = both { s ->
        AppSettings.lastShownWhatsNew = ""
        s.open()
        s.waitFor("Enhanced Library Browsing")
        assertEquals("4.0.0", AppSettings.lastShownWhatsNew)
        // on TV the dialog keeps its layout's width
        if (s.tv) assertEquals((640 * s.activity.resources.displayMetrics.density).toInt(), s.find<WhatsNewTvFragment>()!!.requireView().width)
    }

    /** Support → Test Speed opens the DVR's speed test page. */
    @Test
    fun theSpeedTestOpensTheDvrsPage() = both { s ->
        s.open()
        s.go("Support", "Test Speed to DVR Server")
        val page = s.find<SpeedTestFragment>()!!.requireView() as WebView
        assertEquals("${s.dvr!!.baseUrl}/speedtest?session=${DvrDiscovery.server!!.sessionCookie}", shadowOf(page).lastLoadedUrl)
    }
}
