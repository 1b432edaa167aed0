/*
 * Robolectric tests that start MainActivity as a TV app and drive it against local
 * HdhrDeviceStandIn and HdhrCloudStandIn servers. The tests cover discovery, tuners added by
 * address, lineup loading, scans, firmware upgrades, source priority, favourite and hidden sync,
 * the cloud guide and the DVR's VIRTUAL device. setUp clears the shared HdhrDiscovery state and
 * seeds the tuners' channels, and tearDown tears down the activity and every server. start,
 * openSources and openTuner chain the navigation, and each later step needs the earlier ones to
 * have run. settle advances the main looper's clock while real threads talk to the servers. The
 * view helpers read only shown views, mostly in the activity's window.
 */
package com.lanrivik.android.hdhr

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelFlag
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.MainActivity
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Client
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.app.R
import com.lanrivik.stubs.dvr.DvrServerStandIn
import com.lanrivik.stubs.hdhr.HdhrCloudStandIn
import com.lanrivik.stubs.hdhr.HdhrDeviceStandIn
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The tuner jobs, from the app's start where the program starts them: the tuner
 * stand-in on port 80 of a loopback address is what broadcast discovery finds; [spare] is reached by its
 * address only. The settings screens are driven by clicks as on a TV.
 */
@RunWith(RobolectricTestRunner::class)
class TunerJobsTest {
    // a host of its own each test: the app's HTTP client keeps connections to the last one's, and does not retry
    private val tuner = HdhrDeviceStandIn(host = "127.0.13.${++tests}", port = 80)
    /**
     * A second tuner with its own id, name, model and firmware name, so it can be told apart from
     * tuner. It has no host argument, so tests add it by its address.
     */
    private val spare = HdhrDeviceStandIn(deviceId = "20B0C0D0", friendlyName = "HDHomeRun EXTEND", modelNumber = "HDTC-2US",
        firmwareName = "hdhomeruntc_atsc")
    /**
     * setUp saves its URL as hdhr.api_url, so the app's requests to the tuner cloud reach this
     * server.
     */
    private val cloud = HdhrCloudStandIn()
    /**
     * Stays null until start builds the activity. tearDown skips the lifecycle calls for tests
     * that never build one.
     */
    private var app: ActivityController<MainActivity>? = null
    /**
     * Null before start, yet most helpers apply !! to it, so they need start to have run first.
     */
    private val activity get() = app?.get()

    @Before
    fun setUp() {
        // HdhrDiscovery is a shared object, so without this a tuner or guide from the previous
        // test would still be listed here.
        HdhrDiscovery.devices.clear()
        HdhrDiscovery.guide = null
        // Arguments are guide number, name, frequency and program. 5.1 and 7.1 give tuner a lineup
        // of two, and 7.1 carries the HD field.
        tuner.addChannel("5.1", "KAAA", 177000000, 3)
        tuner.addChannel("7.1", "KBBB", 189000000, 4, fields = mapOf("HD" to 1))
        spare.addChannel("2.1", "KSPR", 57000000, 1)
        cloud.start()
        AppSettings.putString("hdhr.api_url", cloud.baseUrl)
        AppSettings.lastShownWhatsNew = "4.0.0"
    }

    @After
    fun tearDown() {
        // Runs only when a test built the activity; pause, stop and destroy follow the lifecycle
        // order.
        app?.pause()?.stop()?.destroy()
        // start sets a DVR client here; clearing it keeps the next test from inheriting that
        // client.
        DvrDiscovery.server = null
        tuner.stop()
        spare.stop()
        cloud.stop()
    }

    /**
     * Polls done until it is true. Each round moves the looper's clock 100 ms and sleeps 20 ms of
     * real time, so work on other threads can answer. The timeout uses wall time: the default
     * gives 20000 ms, and settle(40) gives 40000 ms. On timeout the error lists the top window's
     * texts.
     */
    private fun settle(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; shown: " + texts(root()))
            // the app's delayed posts (discovery retry, scan polling) come due on the looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Prefers the newest dialog while it shows, then the activity's window. With neither, it falls
     * back to a bare View, so a timeout message can still be built before start.
     */
    private fun root(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?: activity?.window?.decorView ?: View(RuntimeEnvironment.getApplication())

    /**
     * A depth-first search in child order that skips hidden subtrees and needs the whole text to
     * match. The first match wins.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Walks the tree the same way and keeps each non-blank text in on-screen child order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Looks only in the activity's window, not in dialogs.
     */
    private fun shown(text: String) = find(activity!!.window.decorView, text) != null

    /** The clickable row holding [text] on the activity's screen. */
    private fun row(text: String): View {
        var v: View = find(activity!!.window.decorView, text) ?: throw AssertionError("no $text in " + texts(root()))
        // Climbs from the matched text to its nearest clickable ancestor, the row a remote's OK
        // would act on.
        while (!v.isClickable) v = v.parent as View
        return v
    }

    private fun click(text: String) {
        row(text).performClick()
        // 300 ms of looper time lets the click's posted work run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Picks [option] in the dialog on top, as a click on its row does. */
    private fun choose(option: String) {
        // Waits until the newest dialog is a showing AlertDialog whose list has an adapter.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.listView?.adapter != null } == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Needs an item equal to option and throws NoSuchElementException when there is none.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == option }
        // Gives the list the item's view and position, so the dialog's item listener runs as it
        // does for a tap.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * The app's start on a TV, until it has looked for tuners and loaded the lineups of [tuners]. Its saved DVR
     * is switched off, so that it does not look for one on the network, where other runs' stand-ins announce.
     */
    private fun start(vararg tuners: String) {
        // A 1920×1080 landscape television configuration, so the TV layouts are built.
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-television")
        // ServerSocket(0) takes a free port and closes it at once. The app gets a DVR address
        // where nothing listens.
        DvrDiscovery.server = Client("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until the app reports loaded and each named tuner has channels and a non-empty
        // name. With no ids, only loaded is checked.
        settle { ChannelsApp.instance.loaded &&
            tuners.all { HdhrDiscovery.devices[it]?.run { channels.isNotEmpty() && friendlyName != "" } == true } }
    }

    /** Settings → Manage Sources. */
    private fun openSources(vararg tuners: String) {
        start(*tuners)
        activity!!.selectTab("settings")
        settle { shown("Manage Sources") }
        click("Manage Sources")
        settle { shown("Scan network for tuners") }
    }

    /** Manage Sources → the found tuner's own settings. */
    private fun openTuner(name: String = "HDHomeRun DUO", id: String = "10A0B0C0") {
        // Passes id so start waits for that tuner's lineup before the sources list is read.
        openSources(id)
        click(name)
        settle { shown("Enabled") }
    }

    private fun channel(id: String, number: String) = HdhrDiscovery.devices[id]!!.channels.first { it.guideNumber == number }

    @Test
    fun scanningTheNetworkListsTheTunerThatAnswersTheBroadcast() {
        // tuner is not started yet, so the list has no row for it.
        openSources()
        assertFalse(shown("HDHomeRun DUO"))
        tuner.start()
        click("Scan network for tuners")
        // The row's subtitle is the device id and host. The lineup check below expects the two
        // channels from setUp.
        settle { shown("10A0B0C0 on ${tuner.host}") }
        assertTrue(shown("HDHomeRun DUO"))
        assertEquals(2, HdhrDiscovery.devices["10A0B0C0"]!!.channels.size)
    }

    @Test
    fun aTunerAddedByItsAddressIsListedAndKept() {
        spare.start()
        openSources()
        click("Add Tuner")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(ResourceIds.textEntry)!!.setText(spare.address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { shown("20B0C0D0 on ${spare.address}") }
        // The entered address is saved as the one manual tuner.
        assertEquals(setOf(spare.address), AppSettings.manualTuners)
        assertEquals(listOf("2.1"), HdhrDiscovery.devices["20B0C0D0"]!!.channels.map { it.guideNumber })
    }

    @Test
    fun aLineupLoadsWithoutSubscriptionChannelsAndTakesTheTunersFlagsOnce() {
        // 3.1 carries the tuner's Favorite flag, and 4.1 is a subscription channel that the load
        // must drop.
        spare.addChannel("3.1", "KFAV", 63000000, 2, fields = mapOf("Favorite" to 1))
        spare.addChannel("4.1", "KPAY", 69000000, 3, fields = mapOf("Subscribed" to 1))
        spare.start()
        val device = Device("20B0C0D0", null, ipAddress = spare.address)
        var loaded = false
        device.refreshLineup { loaded = true }
        settle { loaded }
        assertEquals(listOf("2.1", "3.1"), device.channels.map { it.guideNumber })
        assertTrue(device.channels.all { it.device === device })
        // Only 3.1 is a favourite, taken from the tuner's Favorite field.
        assertEquals(listOf(false, true), device.channels.map { it.isFavorite })

        // a legacy tuner's lineup comes from the tuner cloud, its channels keyed by frequency and program
        val legacy = HdhrDeviceStandIn(deviceId = "30C0D0E0", legacy = true).apply { addChannel("8.1", "KOLD", 213000000, 5) }.start()
        try {
            val old = Device("30C0D0E0", legacy.deviceAuth, ipAddress = legacy.address, isLegacy = true)
            loaded = false
            old.refreshLineup { loaded = true }
            settle { loaded }
            old.channels.single().setState(ChannelFlag.FAVORITE)
            assertEquals("8.1", old.channels.single().guideNumber)
            // A legacy channel's state is stored as frequency:program=flag, here 213000000:5=f.
            assertEquals(arrayOf("213000000:5=f").toList(), AppSettings.getStringArray("devices.30C0D0E0.channelState").toList())
        } finally {
            legacy.stop()
        }
    }

    @Test
    fun refreshingDiscoveryRenewsTheDeviceAuthAndDetails() {
        spare.start()
        // deviceAuthTime 0 makes the saved auth stale, and isAvailableLocally lets it ask the
        // tuner.
        val device = Device("20B0C0D0", "stale", deviceAuthTime = 0, ipAddress = spare.address, isAvailableLocally = true)
        var done = false
        device.fetchDiscovery { done = true }
        settle { done }
        assertEquals(spare.deviceAuth, device.deviceAuth)
        assertTrue(device.deviceAuthTime > 0)
        assertEquals("HDHomeRun EXTEND", device.friendlyName)
        assertEquals("20170612", device.firmwareVersion)

        // one only reached through the DVR has nothing to ask
        val remote = Device("20B0C0D0", "stale", ipAddress = spare.address)
        done = false
        remote.fetchDiscovery { done = true }
        assertTrue(done)
        assertEquals("stale", remote.deviceAuth)
    }

    @Test
    fun refreshDeviceFromTheSourceMenuLoadsNewChannelsIntoTheGuide() {
        tuner.start()
        openSources("10A0B0C0")
        // Added after the lineup loaded, so only the refresh can bring in a third channel.
        tuner.addChannel("9.1", "KCCC", 195000000, 6)
        // A long click opens the source's menu.
        row("HDHomeRun DUO").performLongClick()
        choose("Refresh Device")
        settle { HdhrDiscovery.devices["10A0B0C0"]!!.channels.size == 3 && GuideProvider.getEntry("9.1") != null }
    }

    @Test
    fun refreshSourceOnATunerAddedByAddressListsTheChannelItGained() {
        spare.start()
        // Saved before start, so the app reaches spare at launch without broadcast discovery.
        AppSettings.manualTuners = setOf(spare.address)
        openTuner("HDHomeRun EXTEND", "20B0C0D0")
        assertFalse(shown("Channel 3.1"))
        spare.addChannel("3.1", "KNEW", 63000000, 2)
        click("Refresh Source")
        // Two channels: 2.1 from setUp and 3.1 added since.
        settle { shown("Found 2 channels") && shown("Channel 3.1") }
    }

    @Test
    fun aChannelScanFindsWhatIsOnTheAirAndShowsTheCount() {
        // found = false leaves 9.1 out until a scan; the scan then counts 5.1, 7.1 and 9.1.
        tuner.addChannel("9.1", "KCCC", 195000000, 6, found = false)
        tuner.start()
        openTuner()
        click("Scan For Channels")
        choose("Antenna")
        settle { shown("Found 3 channels") && HdhrDiscovery.devices["10A0B0C0"]!!.channels.size == 3 }
    }

    @Test
    fun aFirmwareUpgradeSendsTheBundledImageAndReadsTheNewVersion() {
        tuner.start()
        openTuner()
        // The line shows the tuner's version, then the bundled image's version.
        assertTrue(shown("20170612 to 20190621"))
        click("Upgrade Firmware")
        choose("Yes")
        // the app waits ten seconds for the tuner to restart
        settle(40) { shown("20190621 to 20190621") }
        assertEquals("20190621", tuner.firmwareVersion)
        assertEquals("20190621", HdhrDiscovery.devices["10A0B0C0"]!!.firmwareVersion)
    }

    @Test
    fun deviceInfoIsReadThroughTheTunerLibrary() {
        spare.start()
        val device = Device("20B0C0D0", null, ipAddress = spare.address)
        device.loadDeviceInfo()
        assertEquals("HDTC-2US", device.modelNumber)
        assertEquals("hdhomeruntc_atsc", device.firmwareName)
        assertEquals("20170612", device.firmwareVersion)
    }

    @Test
    fun aTunerIsSwitchedOffAndItsTranscoderChosen() {
        spare.start()
        AppSettings.manualTuners = setOf(spare.address)
        openTuner("HDHomeRun EXTEND", "20B0C0D0")
        click("Enabled")
        assertTrue(shown("Off"))
        // Only spare is known here, and it is switched off, so no tuner is visible.
        assertTrue(HdhrDiscovery.visibleDevices.isEmpty())
        click("Transcoder")
        choose("mobile")
        assertTrue(shown("Mobile"))
        // The stored value is "mobile"; the screen shows the label "Mobile".
        assertEquals("mobile", HdhrDiscovery.devices["20B0C0D0"]!!.getTranscoder())
    }

    @Test
    fun movingATunerInTheSourceListSavesThePriorityTheDeviceListIsSortedBy() {
        // A third tuner is stopped in finally even when an assertion fails.
        val third = HdhrDeviceStandIn(deviceId = "40D0E0F0", friendlyName = "HDHomeRun PRIME").apply { addChannel("11.1", "KDDD", 201000000, 7) }.start()
        try {
            tuner.start()
            spare.start()
            AppSettings.manualTuners = setOf(spare.address, third.address)
            openSources("10A0B0C0", "20B0C0D0", "40D0E0F0")
            // No priority is saved yet, so the order follows the names: DUO, EXTEND, PRIME.
            assertEquals(listOf("10A0B0C0", "20B0C0D0", "40D0E0F0"), HdhrDiscovery.sortedDevices.map { it.deviceID })
            click("Adjust source priority")
            // on a TV a card is picked, then moved one row down with the remote
            click("HDHomeRun DUO")
            val list = activity!!.findViewById<RecyclerView>(ResourceIds.tunerList)
            list.focusSearch(row("HDHomeRun DUO"), View.FOCUS_DOWN)
            click("Save source priority")
            // DUO and EXTEND swap places; PRIME keeps third.
            assertEquals(listOf("20B0C0D0", "10A0B0C0", "40D0E0F0"), HdhrDiscovery.sortedDevices.map { it.deviceID })
            val titles = texts(list).filter { it.startsWith("HDHomeRun") }
            assertEquals(listOf("HDHomeRun EXTEND", "HDHomeRun DUO", "HDHomeRun PRIME"), titles)
        } finally {
            third.stop()
        }
    }

    @Test
    fun swappingTwoSourcesKeepsTheSavedOrderWhenTheListIsShownAgain() {
        tuner.start()
        spare.start()
        AppSettings.manualTuners = setOf(spare.address)
        openSources("10A0B0C0", "20B0C0D0")
        click("Adjust source priority")
        assertEquals(listOf("20B0C0D0", "10A0B0C0"), HdhrDiscovery.sortedDevices.map { it.deviceID })
        // the first card opens its tuner; back on the list, the cards are bound again
        click("HDHomeRun EXTEND")
        settle { shown("Enabled") }
        activity!!.onBackPressed()
        settle { shown("Adjust source priority") }
        // After returning from the tuner's screen, the rebound cards keep EXTEND before DUO.
        val titles = texts(activity!!.findViewById<RecyclerView>(ResourceIds.tunerList)).filter { it.startsWith("HDHomeRun") }
        assertEquals(listOf("HDHomeRun EXTEND", "HDHomeRun DUO"), titles)
    }

    @Test
    fun favouritesAndHiddenChannelsAreExportedToTheTunerAndImportedBack() {
        tuner.start()
        openTuner()
        // The flags are set on the app's own channels first, then exported through the menu.
        channel("10A0B0C0", "5.1").setState(ChannelFlag.FAVORITE)
        channel("10A0B0C0", "7.1").setState(ChannelFlag.HIDDEN)
        click("Sync Favorites/Hidden")
        choose("Export to Source")
        choose("Export")
        // Checks the flags on the tuner's side of the lineup.
        settle { tuner.lineup()["5.1"]!!["Favorite"] == 1 && tuner.lineup()["7.1"]!!["Hidden"] == 1 }

        // The app's state is cleared, so only the import can bring the flags back.
        channel("10A0B0C0", "5.1").setState(ChannelFlag.NONE)
        channel("10A0B0C0", "7.1").setState(ChannelFlag.NONE)
        click("Sync Favorites/Hidden")
        choose("Import from Source")
        choose("Import")
        settle { channel("10A0B0C0", "5.1").isFavorite && channel("10A0B0C0", "7.1").isHidden }
    }

    @Test
    fun theLineupEditorCyclesAChannelThroughFavouriteAndHidden() {
        tuner.start()
        openTuner()
        val ch = channel("10A0B0C0", "7.1")
        // Each click moves the channel one step: none, then favourite, then hidden, then none
        // again.
        click("Channel 7.1")
        assertTrue(ch.isFavorite)
        assertEquals(listOf("7.1"), GuideProvider.getFilteredEntries("Favorites").map { it.channel.number })
        click("Channel 7.1")
        assertTrue(ch.isHidden)
        assertEquals(View.VISIBLE, row("Channel 7.1").findViewById<View>(R.id.channel_hidden).visibility)
        // Hidden 7.1 leaves the All filter.
        assertEquals(listOf("5.1"), GuideProvider.getFilteredEntries("All").map { it.channel.number })
        click("Channel 7.1")
        assertEquals(ChannelFlag.NONE, ch.state)
        // Back to NONE, no state is kept for the device.
        assertEquals(emptyList<String>(), AppSettings.getStringArray("devices.10A0B0C0.channelState").toList())
    }

    @Test
    fun theTunerCloudGuideFillsTheGuideForTheFoundTuners() {
        // Airing times are in seconds, matching addAiring's arguments.
        val now = System.currentTimeMillis() / 1000
        // One airing on now and one ten hours ahead; the assertion below expects both from the day
        // asked for.
        cloud.addAiring("5.1", "Morning News", now - 600, now + 1200)
        cloud.addAiring("5.1", "Late Film", now + 10 * 3600, now + 12 * 3600)
        tuner.start()
        start("10A0B0C0")
        settle { GuideProvider.getEntry("5.1")?.airings?.isNotEmpty() == true }
        val entry = GuideProvider.getEntry("5.1")!!
        // with fewer than 120 channels a day is asked for
        assertEquals(listOf("Morning News", "Late Film"), entry.airings.map { it.title })
        assertEquals("KAAA", entry.channel.name)
    }

    @Test
    fun theDvrsVirtualDeviceIsRegisteredAndFollowsItsEvents() {
        // Not advertised, so the app reaches it only through manualUrl.
        val dvr = DvrServerStandIn().start(advertise = false)
        try {
            dvr.addChannel("100", "Virtual One")
            AppSettings.manualUrl = dvr.baseUrl
            DvrDiscovery.tryRestoreSaved()
            // until the first load is done and the event pipe is open
            settle { HdhrDiscovery.devices["VIRTUAL"] != null && DvrDiscovery.server?.eventStream != null }
            val device = HdhrDiscovery.devices["VIRTUAL"]!!
            assertTrue(device.isRemoteDvrOnly)
            assertEquals(listOf("100"), device.channels.map { it.guideNumber })

            // Added after the event pipe opened, so the app's lineup grows without another call
            // from the test.
            dvr.addChannel("101", "Virtual Two")
            settle { HdhrDiscovery.devices["VIRTUAL"]!!.channels.size == 2 }

            // its favourites are exported through the DVR
            channel("VIRTUAL", "101").setState(ChannelFlag.FAVORITE)
            // Sends the favourite to the DVR, then waits until the DVR's lineup reports it.
            HdhrDiscovery.devices["VIRTUAL"]!!.createDeviceDataSource().migrateChannels(null)
            settle { HdhrDiscovery.devices["VIRTUAL"]!!.channels.any { it.guideNumber == "101" && it.favorite == 1 } }
        } finally {
            // The event pipe is stopped before the client is dropped.
            DvrDiscovery.server?.stopEventPipe()
            DvrDiscovery.server = null
            dvr.stop()
        }
    }

    /**
     * JUnit builds a new instance for each test, so this counter gives each test a new loopback
     * host, starting at 127.0.13.1.
     */
    private companion object { var tests = 0 }
}
