/*
 * Runs the app's DVR jobs against a local DVR host, each from where the app starts it: DNS-SD
 * discovery, a saved local or remote address, the connect dialog and address entry, PIN pairing on
 * TV, browser sign-in on touch, log out, the full state load, server-side settings, the
 * subscription lock and the event pipe. Setup points the tuner cloud guide at a closed port and
 * records DVRRefreshed from the bus. loaded() waits until DvrDiscovery.server is a client on the
 * host that has its status. Teardown stops the activity, the pipe, any discovery and the DNS-SD
 * cache, so nothing carries over into the next test. The dialog helpers always read the newest
 * AlertDialog.
 */
package com.lanrivik.android.dvr

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanrivik.android.DvrMissingFragment
import com.lanrivik.android.MainActivity
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import com.lanrivik.stubs.dvr.DvrServerStandIn
import com.github.druk.dnssd.DNSSD
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Finding, connecting to and following the DVR, each from where the app starts it. */
@RunWith(RobolectricTestRunner::class)
class DvrClientJobsTest {
    private val dvr = DvrServerStandIn()
    /**
     * Seconds since the epoch, the unit the airing times use. For example, now - 600 with length
     * 3600 is an airing that started ten minutes ago and runs for an hour, so it is on now.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Written by the bus subscriber and read in waitUntil loops.
     */
    @Volatile private var refreshed = false
    private var app: ActivityController<MainActivity>? = null

    @Before
    fun watch() {
        // No tuner cloud guide here: its host setting points at a closed loopback port.
        AppSettings.putString("hdhr.api_url", "http://127.0.0.1:9")
        // Subscribes before any activity or client exists, so the first load is caught.
        RxBus.bus.ofType(DVRRefreshed::class.java).subscribe { refreshed = true }.registerInBus(this)
    }

    @After
    fun stop() {
        // A stopped activity leaves the bus, so it can't act on the next test's events.
        app?.pause()?.stop()
        RxBus.unregister(this)
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        // Stops discovery only if it is still running.
        if (DvrDiscovery.discovering) DvrDiscovery.discoveryHelper.stopDiscovery()
        dvr.stop()
        // The app's one DNS-SD cache (JmDNS) would hand a stand-in advertised here, and stopped now, to the next
        // test's discovery: the next test starts a new one.
        DNSSD.mdns?.let { thread(isDaemon = true) { it.close() } }
        DNSSD.mdns = null
    }

    /** MainActivity as the launcher starts it; with [manual] the stand-in is the saved DVR address. */
    private fun startApp(manual: Boolean = true): ActivityController<MainActivity> {
        // The manual address has to be saved before setup, because the start reads it.
        if (manual) AppSettings.manualUrl = dvr.baseUrl
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }
    }

    /** Waits until the app's DVR client is the stand-in and has finished a load. */
    private fun loaded(): Client {
        // the start may try the saved address twice: the newest client has its status too
        waitUntil(30) { refreshed && DvrDiscovery.server?.baseUrl == dvr.baseUrl && DvrDiscovery.server?.status != null }
        // The wait above has already checked that server is set.
        return DvrDiscovery.server!!
    }

    private fun dialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
    /**
     * Throws if the newest dialog has no title view.
     */
    private fun dialogTitle() = dialog().findViewById<TextView>(ResourceIds.alertTitle)!!.text.toString()
    /**
     * The option labels in adapter order.
     */
    private fun options() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    private fun choose(option: String) {
        // Clicks by the label's position, then idles so the next dialog or callback runs.
        dialog().listView.performItemClick(null, options().indexOf(option), 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * completion receives a Boolean; dismissing the dialog gives false.
     */
    private fun connectDialog(activity: MainActivity, completion: (Boolean) -> Unit = {}) =
        DvrDiscovery.showConnectDialog(activity.findViewById(R.id.fragment_container), activity.supportFragmentManager, completion)

    /**
     * Texts of shown TextViews depth-first; a view that is not shown drops its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun fromTheStartTheAppFindsTheDvrByDnsSdAndShowsItsChannels() {
        // A paid subscription, a favourite channel with an airing on now, and the host advertised
        // on DNS-SD. No manual address is saved, so only discovery can find it.
        dvr.subscriptionStatus = "active"
        dvr.addChannel("7", "KSTAND", mapOf("Favorite" to true))
        dvr.addAiring("7", "Evening Stand-In News", now - 600, 3600)
        dvr.start(advertise = true)
        val activity = startApp(manual = false).get()
        loaded()
        // The address found by discovery is saved as the local URL.
        assertEquals(dvr.baseUrl, AppSettings.localUrl)
        // On Now shows the stand-in's favourite channel, from the DVR's guide (paid: the DVR is connected).
        waitUntil(30) { "KSTAND" in texts(activity.window.decorView) }
    }

    @Test
    fun aRefreshThatFindsTheDvrAlreadyInUseLetsTheCallerGoOn() {
        dvr.start(advertise = true)
        startApp(manual = false)
        loaded()
        // as the DVR-missing screen's Retry does
        var called = false
        // Even when the DVR is already in use, the refresh calls its completion.
        DvrDiscovery.refreshDiscovery { called = true }
        waitUntil { called }
    }

    @Test
    fun theSavedDvrIsRestoredAtTheStart() {
        dvr.start(advertise = false)
        // signed in remotely: only the remote address is saved, and DNS-SD finds nothing
        AppSettings.remoteUrl = dvr.baseUrl
        startApp(manual = false)
        val client = loaded()
        // The username from the host's status shows the client loaded from it.
        assertEquals("stand-in", client.status!!.username)
    }

    @Test
    fun theConnectDialogOffersLogOutOnlyWithARemoteDvr() {
        dvr.start(advertise = false)
        val activity = startApp().get()
        loaded()
        var result: Boolean? = null
        connectDialog(activity) { result = it }
        assertEquals("Connect to Channels DVR", dialogTitle())
        // Without a remote DVR there are two options; once remoteUrl is set, Log Out is added as
        // the third.
        assertEquals(listOf("At Home", "Away From Home"), options())
        dialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the dialog reports false.
        assertEquals(false, result)

        AppSettings.remoteUrl = dvr.baseUrl
        connectDialog(activity)
        assertEquals(listOf("At Home", "Away From Home", "Log Out"), options())
    }

    @Test
    fun aChosenOptionIsNotAlsoReportedAsACancel() {
        dvr.start(advertise = false)
        val activity = startApp(manual = false).get()
        var result: Boolean? = null
        connectDialog(activity) { result = it }
        choose("At Home")
        // The address entry is open: nothing is reported before it is saved or cancelled.
        assertEquals(null, result)
    }

    @Test
    fun aDvrAddedByItsAddressIsSavedAndConnected() {
        dvr.start(advertise = false)
        val activity = startApp(manual = false).get()
        connectDialog(activity)
        choose("At Home")
        // The address is entered without a scheme and is expected to be saved as dvr.baseUrl.
        dialog().findViewById<EditText>(ResourceIds.textEntry)!!.setText("127.0.0.1:${dvr.port}")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for both the saved URL and the dialog that reports the DVR found.
        waitUntil { AppSettings.manualUrl == dvr.baseUrl && dialogTitle() == "Channels DVR Found" }
        // Save closes the entry dialog; that is no request to remove the address.
        assertFalse(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(ResourceIds.alertTitle)?.text == "Removed" })
        loaded()
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvAPinApprovedOnThePairingPageConnectsTheRemoteDvr() {
        dvr.start(advertise = false)
        // Sends the PIN requests to the host.
        AppSettings.putString("dvr.pin_url", dvr.baseUrl)
        val activity = startApp(manual = false).get()
        var result: Boolean? = null
        // Only a true report is recorded.
        connectDialog(activity) { if (it) result = it }
        choose("Away From Home")
        val digits = listOf(ResourceIds.pinDigit1, ResourceIds.pinDigit2, ResourceIds.pinDigit3,
            ResourceIds.pinDigit4, ResourceIds.pinDigit5, ResourceIds.pinDigit6)
        var pin = ""
        waitUntil {
            // Reads each digit view, counting a missing one as empty, until all six digits are
            // filled.
            pin = digits.joinToString("") { activity.findViewById<TextView>(it)?.text?.toString().orEmpty() }
            pin.length == 6
        }
        // Approving the PIN on the host stands for approval on the pairing page.
        assertTrue(dvr.approvePin(pin))
        waitUntil { result == true }
        // The approved DVR is saved as the remote address.
        assertEquals(dvr.baseUrl, AppSettings.remoteUrl)
        loaded()
    }

    @Test
    fun onTouchTheBrowserSignInReturnsAndConnectsTheRemoteDvr() {
        dvr.start(advertise = false)
        val controller = startApp(manual = false)
        connectDialog(controller.get())
        choose("Away From Home")
        // Without the television qualifier, Away From Home opens a browser instead of the PIN
        // screen.
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser goes to an authorize URL whose redirect leads back into the app.
        assertTrue(browser.dataString, browser.dataString!!.contains("/oauth/authorize?") &&
            browser.dataString!!.contains("redirect_uri=com.lanrivik.app"))

        // The community site hands the browser back to the app with the server and a one-time code.
        val pin = post("/dvr/auth/pin/fetch")
        dvr.approvePin(pin.getString("pin"))
        val code = post("/dvr/auth/pin/verify?token=" + pin.getString("token")).getString("code")
        // newIntent hands the redirect to the running activity; the server URL is encoded as a
        // query value.
        controller.newIntent(Intent(Intent.ACTION_VIEW,
            Uri.parse("channels://com.lanrivik.app/remoteauth?server=${Uri.encode(dvr.baseUrl)}&code=$code")))
        loaded()
        assertEquals(dvr.baseUrl, AppSettings.remoteUrl)
    }

    /**
     * Sends a POST without a body and parses the reply as JSON; reading inputStream throws on an
     * error status.
     */
    private fun post(path: String) = (URL(dvr.baseUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        org.json.JSONObject(inputStream.reader().readText())
    }

    @Test
    fun loggingOutForgetsTheRemoteDvrAndKeepsTheLocalOne() {
        dvr.start(advertise = false)
        val activity = startApp().get()
        val client = loaded()
        // A remote URL is saved in settings only; the client stays on the local host.
        AppSettings.remoteUrl = "https://remote.example"
        connectDialog(activity)
        choose("Log Out")
        assertEquals("", AppSettings.remoteUrl)
        assertEquals("Logged Out", dialogTitle())
        // The same client object is still the server after log out.
        assertEquals(client, DvrDiscovery.server)
    }

    @Test
    fun theClientLoadsAllTheDvrState() {
        // addRecording returns each recording's id. The movie is tagged by category and the
        // episode by series, season and episode number.
        val movie = dvr.addRecording("Stand-In Movie", now - 9000, 5400, airing = mapOf("Categories" to listOf("Movie")))
        val episode = dvr.addRecording("Stand-In Show", now - 4000, 1800, airing = mapOf("SeriesID" to "S1", "SeasonNumber" to 1, "EpisodeNumber" to 2))
        dvr.addChannelCollection("Sports", listOf("7"))
        dvr.start(advertise = false)
        // Sets the shared client directly instead of starting the app; loaded() still waits for
        // its refresh.
        DvrDiscovery.server = Client(dvr.baseUrl)
        val client = loaded()
        assertEquals(setOf(movie, episode), client.recordings.keys)
        assertTrue(client.groups.values.any { it.Name == "Stand-In Show" })
        // Only the episode is in Up Next; the movie is not.
        assertEquals(listOf(episode), client.upNextRecordings.map { it.recordingId })
        // The episode's program maps to "recorded-" plus its id.
        assertTrue(client.programs.values.contains("recorded-$episode"))
        // The trash keep value read from the DVR is 30 days.
        assertEquals(30, client.trashKeepDays())
        // The collection named "Sports" is keyed as "sports".
        assertEquals(setOf("sports"), client.channelCollections.keys)
        assertTrue(client.isDvrEnabled)
    }

    @Test
    fun serverSideSettingsAreAppliedAtRegistrationAndWhenTheyChange() {
        dvr.setSetting("general.channelsort", "default")
        dvr.setSetting("streaming.quality.wifi.bitrate", "4000")
        dvr.start(advertise = false)
        // The local lineup order is set to something the server setting has to override.
        AppSettings.lineupOrder = "number"
        DvrDiscovery.server = Client(dvr.baseUrl)
        val client = loaded()
        // The server's "default" sort becomes "" locally, and the bitrate "4000" becomes the
        // number 4000.
        assertEquals("", AppSettings.lineupOrder)
        assertEquals(4000, AppSettings.wifiBitrate)
        assertTrue(client.hasServerSideSetting("general.channelsort"))
        // The setting is reported only while the server has it.
        assertFalse(client.hasServerSideSetting("general.kidsonlymodeenabled"))

        // Changed on the host while the client runs; the app picks it up without a refresh call
        // from the test.
        dvr.setSetting("general.kidsonlymodeenabled", "true")
        waitUntil { AppSettings.isKidsOnlyMode }
        assertTrue(client.hasServerSideSetting("general.kidsonlymodeenabled"))
    }

    @Test
    fun anUnpaidSubscriptionLocksTheDvrAndThePaidOneDoesNot() {
        dvr.start(advertise = false)
        val activity = startApp().get()
        val client = loaded()
        // With no subscription status set on the host, the client is locked, and a locked DVR does
        // not count as connected.
        assertTrue(client.isSubscriptionLocked)
        assertFalse(DvrDiscovery.isConnected)
        // commitNow shows the fragment at once, so its message can be read right after.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, DvrMissingFragment()).commitNow()
        assertEquals("Your DVR subscription has expired. Visit this URL in your browser to reactivate it.",
            activity.findViewById<TextView>(ResourceIds.messageText).text.toString())

        dvr.subscriptionStatus = "active"
        var done = false
        // Once the status is active, one refresh unlocks the client.
        client.refresh { done = true }
        waitUntil { done }
        assertFalse(client.isSubscriptionLocked)
        assertTrue(DvrDiscovery.isConnected)
        // The stand-in has no token signed with the app's key.
        assertFalse(client.isAuthValid)
    }

    @Test
    fun theEventPipeBringsChangesMadeOnTheDvr() {
        dvr.start(advertise = false)
        DvrDiscovery.server = Client(dvr.baseUrl)
        val client = loaded()
        val updated = mutableListOf<String>()
        RxBus.bus.ofType(RecordingUpdated::class.java).subscribe { synchronized(updated) { updated += it.id } }.registerInBus(this)
        // A recording added after the load has to arrive as a RecordingUpdated event and show up
        // in both recordings and programs.
        val id = dvr.addRecording("Late Show", now - 3600, 1800)
        waitUntil { client.recordings[id] != null && synchronized(updated) { id in updated } && "recorded-$id" in client.programs.values }
    }
}
