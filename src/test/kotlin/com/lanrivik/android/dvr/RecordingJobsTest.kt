package com.lanrivik.android.dvr

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.lanrivik.android.ui.Button
import com.lanrivik.android.ui.JobModalFragment
import com.lanrivik.android.ui.PassesFragment
import com.lanrivik.android.ui.RuleModalFragment
import com.lanrivik.android.ui.ScheduleFragment
import com.lanrivik.android.ui.SearchAiringsFragment
import com.lanrivik.android.ui.SearchFragment
import com.lanrivik.android.ui.SearchTouchFragment
import com.lanrivik.android.ui.StackedModal
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import com.lanrivik.stubs.dvr.DvrServerStandIn
import com.lanrivik.android.util.GuideProvider
import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.ConcurrentHashMap
import androidx.leanback.widget.ListRow
import androidx.recyclerview.widget.RecyclerView
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jetbrains.anko.support.v4.withArguments
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration

/**
 * The DVR stand-in, the app's Client joined to it as discovery joins it (DvrDiscovery.server), and the
 * screens hosted in an activity the way MainActivity hosts them. Shared by the DVR job tests.
 */
internal class DvrScreens {
    /**
     * Started without advertising; connect reaches it directly by baseUrl.
     */
    val dvr = DvrServerStandIn().start(advertise = false)
    /**
     * Set only by connect. close checks that it is set before stopping the event pipe.
     */
    lateinit var client: Client
    /**
     * Every activity show and showModal build, kept so close can pause, stop and destroy them.
     */
    private val activities = mutableListOf<ActivityController<AppCompatActivity>>()
    /**
     * The current time in Unix seconds, taken once. Every seeded time is an offset from it.
     */
    val now = System.currentTimeMillis() / 1000
    /** A host for channel logos that counts the paths asked of it. */
    private val logos = object : NanoHTTPD("127.0.0.1", 0) {
        // Request counts by path. The map is concurrent because NanoHTTPD answers on its own
        // threads while tests read it.
        val hits = ConcurrentHashMap<String, Int>()
        // Answers each request with an empty 404 and counts it, so a test can tell the logo was
        // asked for without serving an image.
        override fun serve(session: IHTTPSession): Response =
            newFixedLengthResponse(Response.Status.NOT_FOUND, "image/png", "").also { hits.merge(session.uri, 1, Int::plus) }
    }.apply { start() }
    /**
     * Port 0 lets the system pick a port. listeningPort is read after the apply block has started
     * the server.
     */
    val logoUrl = "http://127.0.0.1:${logos.listeningPort}/wlan.png"

    /** Opens a screen once the app's guide gives channel 5.1 the logo [logoUrl], and waits until the screen asks for it. */
    fun <T> withLogo(open: () -> T): T {
        // Waits first until the guide holds the logo URL, so a screen opened afterwards has it to
        // fetch.
        waitUntil { GuideProvider.getEntry("5.1")?.channel?.imageURL == logoUrl }
        return open().also { waitUntil { logos.hits["/wlan.png"] != null } }
    }

    /**
     * Subscribes before making the client, so the first DVRRefreshed cannot be missed. It then
     * sets the client as the discovered server and waits for that event. The subscription is
     * registered under this helper and dropped afterwards.
     */
    fun connect(): Client {
        var refreshed = false
        RxBus.bus.ofType(DVRRefreshed::class.java).subscribe { refreshed = true }.registerInBus(this)
        client = Client(dvr.baseUrl).also { DvrDiscovery.server = it }
        waitUntil { refreshed }
        RxBus.unregister(this)
        return client
    }

    fun close() {
        // runCatching lets the remaining activities still be torn down if one fails.
        activities.forEach { runCatching { it.pause().stop().destroy() } }
        DvrDiscovery.server = null
        // The stand-in first ends the event stream: closing the client's side of an open stream waits for its end.
        dvr.stop()
        // Skipped when no test connected.
        if (::client.isInitialized) client.stopEventPipe()
        logos.stop()
    }

    /** What the stand-in holds now. */
    fun get(path: String): Any = JSONTokener(URL(dvr.baseUrl + path).readText()).nextValue()
    /**
     * Reads a path that answers with a JSON array as a list of its objects. The cast fails if the
     * answer is an object.
     */
    fun list(path: String): List<JSONObject> = (get(path) as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Runs the main looper for 500 ms of virtual time, so posted work and delays up to then run.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    fun <T : Fragment> show(fragment: T): T {
        // A fresh activity for each screen. commitNow means the fragment's view exists before
        // idle.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { activities += it }
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "screen").commitNow()
        idle()
        return fragment
    }

    fun <T : DialogFragment> showModal(modal: T): T {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { activities += it }
        // Tagged "dialog", the tag tests later look up in parentFragmentManager.
        modal.show(controller.get().supportFragmentManager, "dialog")
        // Idled twice, so work posted during the first pass also runs.
        idle()
        idle()
        return modal
    }

    /** The child screen a StackedModal shows now. */
    fun top(modal: StackedModal): Fragment = modal.childFragmentManager.findFragmentById(R.id.stacked_container)!!

    /** A button's text without the icon glyph that ui.Button puts in front. */
    fun label(root: View, id: Int): String = root.findViewById<View>(id).let { (it as? Button)?.origText ?: (it as TextView).text }.toString()

    /**
     * Clicks, then idles, so the click's effects have run before the caller checks them.
     */
    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    /** Picks an option of the last list dialog, as a tap on it does. */
    fun choose(option: String) {
        // The last dialog must be an AlertDialog showing a list. The option is matched by equality
        // with the adapter's item, and first throws if none matches.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == option }
        // With a null view, performItemClick still calls the list's item listener as a tap would.
        list.performItemClick(null, index, list.adapter.getItemId(index))
        idle()
    }

    /** The guide airing the app holds for a program. */
    fun airing(programId: String): Airing {
        // Fetches the guide afresh and waits for its callback before searching every entry's
        // airings. first throws if the program is not among them.
        var done = false
        client.fetchGuide { done = true }
        waitUntil { done }
        return client.guideEntries.flatMap { it.airings.toList() }.first { it.programID == programId }
    }

    /**
     * Collects non-blank texts depth first, in view order, which the sort tests rely on. Only a
     * TextView's own visibility is checked; the children of a hidden ViewGroup are still read.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() && view.visibility == View.VISIBLE })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits until a text containing [text] is shown in [root]. */
    fun waitText(root: View, text: String) = try {
        // On timeout, the AssertionError is replaced by one that lists the texts present.
        waitUntil { texts(root).any { it.contains(text) } }
    } catch (e: AssertionError) {
        throw AssertionError("\"$text\" is not among ${texts(root)}")
    }

    /** The list item (a RecyclerView's child) that shows [text]. */
    fun card(root: View, text: String): View = generateSequence(find(root, text)) { it.parent as? View }.first { it.parent is RecyclerView }

    /**
     * A depth-first search for a TextView whose whole text equals the text, returning the first
     * match or null. card builds on it, so a card is found only by an exact text.
     */
    fun find(root: View, text: String): View? = when {
        root is TextView && root.text?.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RecordingJobsTest {
    private val s = DvrScreens()
    private val dvr = s.dvr

    // Two coming airings of one series on one channel.
    private fun seed(): Pair<String, String> {
        // The channel's logo points at the helper's logo host.
        dvr.addChannel("5.1", "WLAN", mapOf("Image" to s.logoUrl))
        // The first airing is one hour from now and the second two hours, both 30 minutes long.
        // Only the first carries the New tag.
        val first = dvr.addAiring("5.1", "News Hour", s.now + 3600, 1800,
            mapOf("SeriesID" to "S1", "Summary" to "First part", "Tags" to listOf("New")))
        val second = dvr.addAiring("5.1", "News Hour", s.now + 7200, 1800, mapOf("SeriesID" to "S1", "Summary" to "Second part"))
        s.connect()
        return first to second
    }

    /**
     * Opens the airing's modal for the guide airing the client holds.
     */
    private fun airingModal(programId: String) = s.showModal(StackedModal.createForAiring(s.airing(programId)))

    private fun jobFor(programId: String) = s.list("/dvr/jobs").firstOrNull { it.getJSONObject("Airing").getString("ProgramID") == programId }

    /** Schedules through the client as the Record button does, and waits until the app knows the program is scheduled. */
    private fun record(programId: String) {
        s.client.createJob(s.airing(programId).createJob())
        waitUntil { s.client.programs[programId] != null && s.client.jobs.isNotEmpty() }
    }

    private fun createPass(name: String, series: String): String {
        var id: String? = null
        // A rule that matches SeriesID by equality. The callback gives the created rule, and its
        // ID ends the wait.
        s.client.createRule(Rule("", name, null, EQ = mapOf("SeriesID" to series))) { id = it?.ID }
        waitUntil { id != null }
        return id!!
    }

    @After
    fun stop() = s.close()

    @Test
    fun paddingWidensTheJobAndEachSideKeepsItsOwn() {
        val airing = NetworkConfig.moshi.adapter(Airing::class.java)
            .fromJson("""{"Source":"tms","Channel":"5.1","Time":1000,"Duration":1800,"Title":"T"}""")!!
        // 60 seconds early and 120 late: the start is 1000 - 60 = 940 and the duration 60 + 1800 +
        // 120 = 1980.
        val job = airing.createJob(60, 120)
        assertEquals(940L to 1980, job.startTime to job.getDuration())
        assertEquals("1 minute early" to "2 minutes later", job.getElapsedStatus().label to job.getLaterStatus().label)
        // After setDuration(300) the start stays at 940, and getUnusedDuration gives the 300.
        job.setDuration(300)
        assertEquals(940L to 300, job.startTime to job.getUnusedDuration())
        // An early offset of 0 puts the start back at the airing's 1000, while the 300 set before
        // stays.
        job.setStartOffset(0)
        assertEquals(1000L to 300, job.startTime to job.getUnusedDuration())
        // A value the stock list lacks is put in its place.
        assertEquals(listOf("On time", "10 seconds early", "30 seconds early", "1 minute early", "2 minutes early", "3 minutes early"),
            PaddingSetting.earlyOptionsWith(PaddingSetting(120)).map { it.label }.take(6))
    }

    @Test
    fun recordOnTvSchedulesTheAiringWithTheServersPadding() {
        val (first, _) = seed()
        // withLogo also waits until the modal has asked the logo host for the channel's image.
        val modal = s.withLogo { airingModal(first) }
        val view = s.top(modal).requireView()
        assertEquals("Record", s.label(view, R.id.button_record))
        s.click(view, R.id.button_record)
        waitUntil { jobFor(first) != null }
        val job = jobFor(first)!!
        // The job keeps the airing's own time and length: one hour from now and 1800 seconds.
        assertEquals(s.now + 3600, job.getLong("Time"))
        assertEquals(1800, job.getInt("Duration"))
        assertEquals("5.1", job.getString("Channel"))
    }

    @Test
    fun recordWithOptionsAndAdjustKeepEachPadding() {
        val (first, _) = seed()
        val modal = airingModal(first)
        s.click(s.top(modal).requireView(), R.id.button_options)
        val options = s.top(modal)
        assertTrue(options is JobModalFragment)
        // Only the end padding is set, to 3 minutes, so the duration becomes 1800 + 180.
        s.click(options.requireView(), R.id.padding_end_button)
        s.choose("3 minutes later")
        s.click(options.requireView(), R.id.record_button)
        waitUntil { jobFor(first) != null && s.client.programs[first] != null }
        assertEquals(1800 + 180, jobFor(first)!!.getInt("Duration"))

        // Adjusting the start keeps the end padding already chosen.
        val adjust = s.showModal(StackedModal.createForJob(s.client.jobs.values.first()))
        s.click(s.top(adjust).requireView(), R.id.button_options)
        s.click(s.top(adjust).requireView(), R.id.padding_start_button)
        s.choose("1 minute early")
        s.click(s.top(adjust).requireView(), R.id.record_button)
        // The start moves 60 seconds earlier and the duration grows by the same 60, while the 180
        // of end padding stays.
        waitUntil { jobFor(first)!!.getLong("Time") == s.now + 3600 - 60 }
        assertEquals(60 + 1800 + 180, jobFor(first)!!.getInt("Duration"))
    }

    @Test
    fun cancelRecordingRemovesTheJob() {
        val (first, _) = seed()
        // Scheduled beforehand, so the modal's button offers to cancel.
        record(first)
        val view = s.top(airingModal(first)).requireView()
        assertEquals("Cancel Recording", s.label(view, R.id.button_record))
        s.click(view, R.id.button_record)
        waitUntil { s.list("/dvr/jobs").isEmpty() && s.client.jobs.isEmpty() }
    }

    @Test
    fun skipAndScheduleAgainAPassesEpisode() {
        val (first, _) = seed()
        createPass("News Hour", "S1")
        // Two jobs: the pass schedules both airings of series S1.
        waitUntil { s.client.programs[first] != null && s.client.jobs.size == 2 }
        val view = s.top(airingModal(first)).requireView()
        assertEquals("Skip Recording", s.label(view, R.id.button_record))
        s.click(view, R.id.button_record)
        waitUntil { jobFor(first)!!.getBoolean("Skipped") && s.label(view, R.id.button_record) == "Schedule Recording" }
        s.click(view, R.id.button_record)
        waitUntil { !jobFor(first)!!.getBoolean("Skipped") && s.label(view, R.id.button_record) == "Skip Recording" }
    }

    @Test
    fun createPassForAllEpisodesSchedulesEachAiring() {
        val (first, second) = seed()
        val modal = airingModal(first)
        s.click(s.top(modal).requireView(), R.id.button_pass)
        val pass = s.top(modal) as RuleModalFragment
        // All episodes: the rule then matches the series only, not the first airing's New tag.
        s.click(pass.requireView(), R.id.record_option)
        s.choose("All episodes")
        s.click(pass.requireView(), R.id.button_create)
        waitUntil { s.list("/dvr/rules").size == 1 }
        val rule = s.list("/dvr/rules").single()
        assertEquals("S1", rule.getJSONObject("EQ").getString("SeriesID"))
        assertTrue(!rule.getJSONObject("EQ").has("Tags"))
        // The one rule schedules both airings.
        assertEquals(setOf(first, second), s.list("/dvr/jobs").map { it.getJSONObject("Airing").getString("ProgramID") }.toSet())
    }

    @Test
    fun editAPassSendsTheNewKeepSettingWhenItsModalCloses() {
        seed()
        val id = createPass("News Hour", "S1")
        // A StackedModal opened directly on a rule through its arguments.
        val modal = s.showModal(StackedModal().withArguments("type" to "rule", "ruleID" to id))
        s.click(s.top(modal).requireView(), R.id.keep_option)
        s.choose("Last 5 recordings")
        // The keep setting is sent when the modal is dismissed, and idle lets the dismiss run.
        modal.dismiss()
        s.idle()
        waitUntil { s.list("/dvr/rules").single().getString("KeepOnly") == "last" }
        // The choice "Last 5 recordings" is stored as KeepOnly "last" with KeepNum 5.
        assertEquals(5, s.list("/dvr/rules").single().getInt("KeepNum"))
    }

    @Test
    fun pauseResumeAndDeleteAPass() {
        seed()
        val id = createPass("News Hour", "S1")
        // Each call opens a new modal in a new activity, so the label is read afresh.
        fun open() = s.top(s.showModal(StackedModal().withArguments("type" to "rule", "ruleID" to id))).requireView()

        var view = open()
        assertEquals("Pause Schedule", s.label(view, R.id.button_pause))
        s.click(view, R.id.button_pause)
        waitUntil { s.client.rules[id]?.Paused == true }
        assertTrue(s.list("/dvr/jobs").isEmpty())

        view = open()
        assertEquals("Resume Schedule", s.label(view, R.id.button_pause))
        s.click(view, R.id.button_pause)
        waitUntil { s.client.rules[id]?.Paused == false }
        // Resuming schedules both airings again.
        assertEquals(2, s.list("/dvr/jobs").size)

        s.click(open(), R.id.button_delete)
        // Delete asks for confirmation first.
        s.choose("Delete this Season Pass")
        waitUntil { s.list("/dvr/rules").isEmpty() && s.client.rules.isEmpty() }
    }

    @Test
    fun passesAreListedAndAMovedPassKeepsItsPlace() {
        seed()
        createPass("Alpha", "A")
        createPass("Beta", "B")
        createPass("Gamma", "G")
        val passes = s.show(PassesFragment())
        val root = passes.requireView()
        fun shown() = s.texts(root).filter { it in setOf("Alpha", "Beta", "Gamma") }
        val before = shown()
        // The order shown is taken as it is, not assumed.
        assertEquals(3, before.size)

        // Enters priority mode, where the DPAD keys move the selected card.
        s.find(root, "Manage Priority")!!.performClick()
        s.idle()
        // Select the last pass and move it up one place.
        val last = s.card(root, before[2])
        last.performClick()
        last.requestFocus()
        // Moves the third pass up one place, so the order becomes first, third, second.
        last.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        s.idle()
        s.find(root, "Save")!!.performClick()
        val wanted = listOf(before[0], before[2], before[1])
        // Reads a newly shown PassesFragment, so the order comes from a fresh screen rather than
        // the one that was edited.
        waitUntil { s.list("/dvr/rules").size == 3 && s.texts(s.show(PassesFragment()).requireView()).filter { it in before } == wanted }
    }

    @Test
    fun scheduleListsAJobAndOpensItsModal() {
        val (first, _) = seed()
        val schedule = s.show(ScheduleFragment())
        // With no job yet, the schedule shows its empty notice.
        assertTrue(s.texts(schedule.requireView()).any { it.contains("nothing scheduled") })
        record(first)
        waitUntil { s.texts(schedule.requireView()).contains("News Hour") }

        s.card(schedule.requireView(), "News Hour").performClick()
        s.idle()
        // The schedule opens the job's modal under the "dialog" tag.
        val modal = schedule.parentFragmentManager.findFragmentByTag("dialog") as StackedModal
        assertEquals("Cancel Recording", s.label(s.top(modal).requireView(), R.id.button_record))
    }

    @Test
    fun searchOnTvShowsUpcomingShowsAndBrowseRows() {
        seed()
        val search = s.show(SearchFragment())
        // The header names of each ListRow in the results adapter, in order.
        fun rows() = (0 until search.getResultsAdapter().size()).map { (search.getResultsAdapter().get(it) as ListRow).headerItem.name }
        waitUntil { rows().isNotEmpty() }
        // With no query, the screen shows the two browse rows.
        assertEquals(listOf("New Shows & Seasons", "Recommended Shows"), rows())

        search.onQueryTextSubmit("news")
        waitUntil { rows() == listOf("Upcoming Shows") }
        // The single upcoming result is the S1 series group.
        val found = (search.getResultsAdapter().get(0) as ListRow).adapter.get(0) as SearchGroup
        assertEquals("S1", found.ID)

        // Clearing the query brings the browse rows back, and a late answer for a query it replaced leaves them.
        val browse = listOf("New Shows & Seasons", "Recommended Shows")
        search.onQueryTextChange("")
        assertEquals(browse, rows())
        // A query is submitted and then cleared at once, so its answer arrives after the clear.
        search.onQueryTextSubmit("news")
        search.onQueryTextChange("")
        Thread.sleep(1000) // time for the answer to "news"
        s.idle()
        assertEquals(browse, rows())
    }

    /**
     * Runs on a phone-sized portrait screen rather than the class's television one.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun searchOnTouchShowsBrowseGroupsThenResults() {
        seed()
        val search = s.show(SearchTouchFragment())
        val list = search.requireView().findViewById<RecyclerView>(R.id.searchResults)
        waitUntil { s.texts(list).contains("New Shows & Seasons") }
        assertTrue(s.texts(list).contains("Recommended Shows"))

        // Typing alone, with no submit, brings results on the touch screen.
        search.onQueryTextChange("News Hour")
        waitUntil { s.texts(list).contains("Upcoming") }
    }

    @Test
    fun upcomingAiringsOfAShowAreListedAndItsPassCreated() {
        seed()
        // The S1 group is passed in, and its upcoming airings are shown by their summaries.
        val upcoming = s.show(SearchAiringsFragment().withArguments("group" to SearchGroup("S1", "News Hour", null, "S1", null)))
        val root = upcoming.requireView()
        waitUntil { s.texts(root).containsAll(listOf("First part", "Second part")) }
        assertEquals("Create Series Pass", s.label(root, R.id.button_pass))
        s.click(root, R.id.button_pass)
        // The pass modal opens under the "dialog" tag. Creating the pass turns the page's button
        // to manage it.
        val modal = upcoming.parentFragmentManager.findFragmentByTag("dialog") as StackedModal
        s.click(s.top(modal).requireView(), R.id.button_create)
        waitUntil { s.list("/dvr/rules").size == 1 && s.label(root, R.id.button_pass) == "Manage Series Pass" }
    }
}
