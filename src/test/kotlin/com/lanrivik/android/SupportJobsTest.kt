/*
 * Drives the TV build of MainActivity through the side bar to Settings → Support and checks what
 * the Support jobs do, using a DVR host and a help host that start before each test. Before each
 * test the shared discovery client is cleared and the settings are pointed at both hosts. After
 * each test, the event pipe of any client the app made is stopped and both hosts go down. The
 * helpers find and click shown text by walking the view tree, pick an item in the newest choice
 * dialog, and let the main looper run a frame. Each UI step is retried inside waitUntil, because
 * results arrive on the main looper.
 */
package com.lanrivik.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanrivik.android.dvr.Client
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.ui.MainTvFragment
import com.lanrivik.android.util.AppSettings
import com.lanrivik.stubs.dvr.DvrServerStandIn
import com.lanrivik.stubs.help.HelpServerStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Support jobs on a TV: Settings → Support with the DVR stand-in, and the help stand-in as the app's help host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class SupportJobsTest {
    private val dvr = DvrServerStandIn()
    private val help = HelpServerStandIn()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHosts() {
        // The DVR host is not advertised, so the app can only reach it through the manual address
        // saved below.
        dvr.start(advertise = false)
        help.start()
        // DvrDiscovery outlives each test's Application in this class loader
        DvrDiscovery.server = null
        // Both settings are written before any activity is built, so the app's start reads them.
        AppSettings.manualUrl = dvr.baseUrl
        AppSettings.putString("diagnostics.help_url", help.helpUrl)
    }

    @After
    fun stopHosts() {
        // Only the client the app left in DvrDiscovery is stopped here; a Client built inside a
        // test has to be stopped by that test.
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        dvr.stop()
        help.stop()
    }

    /**
     * Collects the text of shown TextViews depth-first in child order. A view that is not shown
     * drops its whole subtree, and null gives an empty list.
     */
    private fun texts(view: View?): List<String> = when {
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks the shown row that holds [text], as a person does; false while there is none. */
    private fun click(view: View, text: String): Boolean {
        if (!view.isShown) return false
        if (view is TextView && view.text.toString() == text) {
            var row: View? = view
            // The matching label may have no click listener of its own, so the loop climbs to the
            // first ancestor that has one. If no ancestor has one, row ends as null and the call
            // gives false.
            while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
            return row?.performClick() == true
        }
        // any stops at the first child whose subtree clicked, so each call clicks at most one row.
        return view is ViewGroup && (0 until view.childCount).any { click(view.getChildAt(it), text) }
    }

    /** Picks [option] in the shown choice dialog. */
    private fun choose(option: String) {
        // Waits for the dialog to show, because the click that opens it is handled on the looper.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // first throws if no item equals option, which fails the test.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == option }
        // Calls the list's listener directly for that index, with a null view and id 0, so the row
        // does not need to be laid out.
        list.onItemClickListener!!.onItemClick(list, null, index, 0)
    }

    /** Opens Settings → Support from the side bar; returns the screen's root view. */
    private fun openSupport(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // Waits until the client reports the DVR enabled and the side bar fragment is resumed, and
        // only then selects the settings tab.
        waitUntil { DvrDiscovery.server?.isDvrEnabled == true && (main.mainFragment as MainTvFragment).getSideBarFragment()?.isResumed == true }
        main.selectTab("settings")
        val root = main.window.decorView
        // Each attempt lays out first, so the click keeps returning false until the Support row is
        // shown.
        waitUntil { layout(); click(root, "Support") }
        // The Submit Diagnostics row shows that the Support screen is open.
        waitUntil { layout(); texts(root).contains("Submit Diagnostics") }
        return root
    }

    /** Lets a frame pass, so lists lay out their rows. */
    private fun layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun submittedDiagnosticsReachTheHelpHostAsTheGatheredFiles() {
        val root = openSupport()
        waitUntil { layout(); click(root, "Submit Diagnostics") }
        // Submit Diagnostics asks for a reason, and Other is picked.
        choose("Other")
        // Allows up to 60 seconds for the upload to finish.
        waitUntil(60) { help.submissions.firstOrNull()?.completed == true }
        // single fails if more than one submission arrived.
        val sent = help.submissions.single()
        // The failure message is the key set that was sent, so it shows which files are missing.
        assertTrue(sent.uploads.keys.toString(), sent.uploads.keys.containsAll(listOf("apk.log", "apk.hls.stack", "apk.status",
            "apk.settings", "apk.decoders", "apk.encoders", "apk.du", "apk.df")))
        // The contents tie back to this setup: the log names the DVR URL, the status holds the
        // chosen reason as JSON, and the settings include the help URL saved in startHosts.
        assertTrue(sent.uploads.getValue("apk.log").content.decodeToString().contains("DVR ${dvr.baseUrl}"))
        assertTrue(sent.uploads.getValue("apk.status").content.decodeToString().contains("\"diagnostic_reason\":\"Other\""))
        assertTrue(sent.uploads.getValue("apk.settings").content.decodeToString().contains(help.helpUrl))
    }

    @Test
    fun dvrCollectsItsOwnDiagnostics() {
        // With one channel added, the expected text is "1 channels".
        dvr.addChannel("7", "KSEVEN")
        var text: String? = null
        val client = Client(dvr.baseUrl)
        client.fetchDiagnostics { t, _ -> text = t }
        waitUntil { text != null }
        // This client was built by the test, so stopHosts does not stop its pipe; the test stops
        // it here.
        client.stopEventPipe()
        assertTrue(text, text!!.contains("1 channels"))
    }

    @Test
    fun betaInstallerIsGatedOffInThisBuild() {
        val root = openSupport()
        // The failure message lists every shown text.
        assertFalse(texts(root).toString(), texts(root).any { it.contains("Channels DVR Beta") || it.contains("Channels DVR Alpha") })
    }

    @Test
    fun noDvrExplainerIsGatedOffInThisBuild() {
        // With the manual address cleared and the host not advertised, the app starts without a
        // DVR.
        AppSettings.manualUrl = ""
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // Without a DVR the start goes on once discovery gives up waiting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitUntil { main.supportFragmentManager.findFragmentByTag("main") != null }
        // The main fragment that appears is MainTvFragment and not a separate screen.
        assertTrue(main.supportFragmentManager.findFragmentByTag("main") is MainTvFragment)
    }

    @Test
    fun analyticsOptOutIsSaved() {
        val root = openSupport()
        // The test expects analytics to be allowed by default.
        assertTrue(AppSettings.isAllowAnalytics)
        waitUntil { layout(); click(root, "Help Improve Channels") }
        choose("Off")
        assertFalse(AppSettings.isAllowAnalytics)
        // The row's shown value becomes Off once the choice is saved.
        waitUntil { layout(); texts(root).contains("Off") }
    }
}
