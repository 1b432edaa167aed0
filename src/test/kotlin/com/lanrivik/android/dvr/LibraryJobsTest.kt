package com.lanrivik.android.dvr

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.ui.GroupFragment
import com.lanrivik.android.ui.KidsLibraryFragment
import com.lanrivik.android.ui.LibraryFragment
import com.lanrivik.android.ui.LibrarySettingsFragment
import com.lanrivik.android.ui.MovieFragment
import com.lanrivik.android.ui.MoviesFragment2
import com.lanrivik.android.ui.RecordingsFragment
import com.lanrivik.android.ui.StackedModal
import com.lanrivik.android.ui.TrashFragment
import com.lanrivik.android.ui.TvShowsFragment2
import com.lanrivik.android.ui.UpNextFragment
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.waitUntil
import com.lanrivik.app.R
import io.mpv.MpvPlayer
import java.io.File
import org.jetbrains.anko.support.v4.withArguments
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
// A tall TV screen, so that every library row is laid out.
@Config(qualifiers = "w960dp-h2400dp-port-television")
class LibraryJobsTest {
    private val s = DvrScreens()
    private val dvr = s.dvr
    /**
     * Seconds in a day, since s.now and every seeded time are Unix seconds.
     */
    private val day = 86_400L

    /**
     * Adds episode n of a 30-minute show, aired 10 - n days ago, so a higher number is newer:
     * episode 1 is 9 days old and episode 2 is 8. The group id goes into the airing's SeriesID and
     * the file's GroupID. The extra fields are merged over that map, so they win on a shared key.
     */
    private fun episode(show: String, group: String, n: Int, fields: Map<String, Any?> = emptyMap()) =
        dvr.addRecording(show, s.now - day * (10 - n), 1800,
            mapOf("SeriesID" to group, "SeasonNumber" to 1, "EpisodeNumber" to n, "EpisodeTitle" to "Episode $n"), mapOf("GroupID" to group) + fields)

    /**
     * A 90-minute recording from a day ago, counted as a movie by its Categories. Extra fields go
     * to the file, not the airing.
     */
    private fun movie(title: String, fields: Map<String, Any?> = emptyMap()) =
        dvr.addRecording(title, s.now - day, 5400, mapOf("Categories" to listOf("Movie")), fields)

    /**
     * The common library is one show with two episodes plus one movie. It connects only after
     * seeding, so the client's first refresh already holds all three. The ids come back keyed
     * "show", "ep1", "ep2" and "movie".
     */
    private fun library(): Map<String, String> {
        val show = dvr.addGroup("Morning Show", mapOf("SeriesID" to "morning"))
        val ids = mapOf("show" to show, "ep1" to episode("Morning Show", show, 1), "ep2" to episode("Morning Show", show, 2),
            "movie" to movie("Big Film"))
        s.connect()
        return ids
    }

    /**
     * True when any visible text under the view contains the text, not only when it equals it.
     */
    private fun shows(view: View, text: String) = s.texts(view).any { it.contains(text) }

    /**
     * Texts of the dialog shown most recently, read from its window's decor view.
     */
    private fun latestDialogTexts() = s.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    @After
    fun stop() = s.close()

    @Test
    fun libraryHomeShowsItsRowsAndANewRecording() {
        library()
        // Each heading and title is waited for in turn, since the rows fill in as the client's
        // data arrives.
        val home = s.show(LibraryFragment()).requireView()
        listOf("Up Next", "Recently Updated", "Recently Added Movies", "Morning Show", "Big Film").forEach { s.waitText(home, it) }
        // Added after the screen is up, so the home screen must take in the new recording while it
        // stays open.
        movie("Second Film")
        s.waitText(home, "Second Film")
    }

    @Test
    fun deletingARecentRecordingPutsItInTheTrashForTheServersKeepDays() {
        val ids = library()
        val screen = s.show(RecordingsFragment())
        val root = screen.requireView()
        s.waitText(root, "Big Film")
        // The card is focused first, as the remote would do, before the Delete button is clicked.
        s.card(root, "Big Film").let { it.onFocusChangeListener.onFocusChange(it, true) }
        s.click(root, R.id.button_delete)
        waitUntil { s.list("/dvr/files?deleted=true").any { it.getString("ID") == ids["movie"] } && !shows(root, "Big Film") }
        assertTrue(latestDialogTexts().any { it.contains("automatically removed in 30 days") })
    }

    @Test
    fun returningFromThePlayerSelectsThePlayedRecording() {
        val ids = library()
        val screen = s.show(RecordingsFragment())
        val grid = screen.requireView().findViewById<VerticalGridView>(R.id.recordings_grid)
        s.waitText(grid, "Big Film")
        // Returns to the screen as the player would, with the movie's id in the result, without
        // running the player.
        screen.onActivityResult(PlayerActivity.requestCode, Activity.RESULT_OK, Intent().putExtra("recording", ids["movie"]))
        s.idle()
        // The view holder at the grid's selected position must be the movie's card.
        assertTrue(shows(grid.findViewHolderForAdapterPosition(grid.selectedPosition)!!.itemView, "Big Film"))
    }

    @Test
    fun theRemotesPlayKeyOnAFocusedEpisodeStartsThePlayer() {
        val ids = library()
        val root = s.show(GroupFragment().withArguments("group" to ids["show"])).requireView()
        // The episode title appears in capitals on this page.
        s.waitText(root, "EPISODE 2")
        val card = s.card(root, "EPISODE 2")
        card.onFocusChangeListener.onFocusChange(card, true)
        // Only the key down is sent. The started activity is then read back from the Robolectric
        // application shadow rather than launched.
        card.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent?.component?.className)
        assertEquals(ids["ep2"], intent.getStringExtra("recording"))
    }

    @Test
    fun tvShowsAreListedInTheChosenSort() {
        library()
        dvr.addGroup("The Apple Hour").let { episode("The Apple Hour", it, 1) }
        dvr.addGroup("Zebra Time").let { episode("Zebra Time", it, 1) }
        // Four groups: the morning show, the two new shows and the "movies" entry the client keeps
        // among its groups.
        waitUntil { s.client.groups.size == 4 }
        // Set before the fragment is shown.
        AppSettings.moreSort = "alpha"
        val root = s.show(TvShowsFragment2()).requireView()
        s.waitText(root, "Zebra Time")
        // Plain ordering would put "Morning Show" before "The Apple Hour". The expected order puts
        // The Apple Hour first, so the sort goes by "Apple". The filter drops every other text on
        // screen.
        assertEquals(listOf("The Apple Hour", "Morning Show", "Zebra Time"),
            s.texts(root).filter { it in setOf("The Apple Hour", "Morning Show", "Zebra Time") })
    }

    @Test
    fun moviesAreListedInTheChosenSort() {
        library()
        movie("All Night")
        // The movies group holds file ids: two once "All Night" has arrived next to "Big Film".
        waitUntil { s.client.groups["movies"]?.FileID?.size == 2 }
        AppSettings.moreMoviesSort = "alpha"
        val root = s.show(MoviesFragment2()).requireView()
        s.waitText(root, "Big Film")
        // "Morning Show" is in the filter so the test fails if the show is listed among the
        // movies.
        assertEquals(listOf("All Night", "Big Film"), s.texts(root).filter { it in setOf("All Night", "Big Film", "Morning Show") })
    }

    @Test
    fun upNextMovesOnOnceTheEpisodeIsWatchedFromItsModal() {
        val ids = library()
        val screen = s.show(UpNextFragment())
        val root = screen.requireView()
        s.waitText(root, "Episode 1")
        // The card text joins the show, season and episode. The click opens the recording modal
        // under the tag "recording_modal" in the parent fragment manager.
        s.card(root, "Morning Show • Season 1, Episode 1").performClick()
        s.idle()
        val modal = screen.parentFragmentManager.findFragmentByTag("recording_modal") as StackedModal
        s.click(s.top(modal).requireView(), R.id.button_mark_watched)
        waitUntil { s.list("/dvr/files").first { it.getString("ID") == ids["ep1"] }.getBoolean("Watched") }
        modal.dismiss()
        waitUntil { shows(root, "Episode 2") && !shows(root, "Episode 1") }
    }

    @Test
    fun kidsSectionShowsOnlyKidsContent() {
        // The kids section is switched on before anything is seeded or shown.
        AppSettings.isKidsSection = true
        library()
        val kids = dvr.addGroup("Cartoon Club", mapOf("VisibilityMode" to "kids"))
        episode("Cartoon Club", kids, 1)
        movie("Kid Film", mapOf("VisibilityMode" to "kids"))
        // Five recordings: the two episodes and the movie from library(), plus the kids episode
        // and the kids movie.
        waitUntil { s.client.groups[kids] != null && s.client.recordings.size == 5 }
        val root = s.show(KidsLibraryFragment()).requireView()
        s.waitText(root, "Cartoon Club")
        assertTrue(shows(root, "Kid Film"))
        assertFalse(shows(root, "Morning Show"))
        assertFalse(shows(root, "Big Film"))
    }

    @Test
    fun populatingTheKidsSectionMovesChildrensShowsAndMoviesIntoIt() {
        library()
        // Only Genres mark these as children's content. VisibilityMode is left unset, so only the
        // settings action can set it.
        val cartoons = dvr.addGroup("Cartoon Club", mapOf("Genres" to listOf("Children")))
        episode("Cartoon Club", cartoons, 1)
        // Added with addRecording directly, not through movie(), so that Genres goes into the
        // airing data rather than the file fields.
        val film = dvr.addRecording("Kid Film", s.now - day, 5400, mapOf("Categories" to listOf("Movie"), "Genres" to listOf("Children")))
        waitUntil { s.client.groups[cartoons] != null && s.client.recordings.size == 5 }
        val settings = s.show(LibrarySettingsFragment()).requireView()
        s.waitText(settings, "Kids Section")
        // Opens the Kids Section prompt from the settings list and taps the named button in the
        // dialog it shows.
        fun answer(button: String) {
            s.card(settings, "Kids Section").performClick()
            s.idle()
            s.find(ShadowDialog.getLatestDialog().window!!.decorView, button)!!.performClick()
            s.idle()
        }
        answer("No Thanks")
        Thread.sleep(500) // time for a request that should not be sent
        // After "No Thanks", no group may be in the kids mode.
        assertTrue(s.list("/dvr/groups").none { it.getString("VisibilityMode") == "kids" })
        answer("Populate Kids Section")
        waitUntil { s.list("/dvr/groups").single { it.getString("ID") == cartoons }.getString("VisibilityMode") == "kids" &&
            s.list("/dvr/files").single { it.getString("ID") == film }.getString("VisibilityMode") == "kids" }
        // Only the cartoon group changed; the morning show kept its mode.
        assertTrue(s.list("/dvr/groups").filter { it.getString("ID") != cartoons }.none { it.getString("VisibilityMode") == "kids" })

        val root = s.show(KidsLibraryFragment()).requireView()
        s.waitText(root, "Cartoon Club")
        assertTrue(shows(root, "Kid Film"))
        assertFalse(shows(root, "Morning Show"))
        assertFalse(shows(root, "Big Film"))
    }

    @Test
    fun showPageActionsReachTheServerAndThePageFollows() {
        val ids = library()
        val page = s.show(GroupFragment().withArguments("group" to ids["show"]))
        val root = page.requireView()
        // Each action goes through the More menu, then a list dialog option picked by its text.
        s.click(root, R.id.button_more)
        s.choose("Add to Favorites")
        // The page's show takes the change, so its menu offers the opposite next.
        waitUntil { page.group!!.Favorited }
        s.click(root, R.id.button_more)
        s.choose("Remove from Favorites")
        waitUntil { s.list("/dvr/groups").none { it.getBoolean("Favorited") } }
        s.click(root, R.id.button_more)
        s.choose("Mark All Watched")
        waitUntil { s.list("/dvr/files").filter { it.getString("GroupID") == ids["show"] }.all { it.getBoolean("Watched") } }
        s.click(root, R.id.button_more)
        // The first choice opens a confirmation, which "Trash All" accepts.
        s.choose("Trash All Items")
        s.choose("Trash All")
        // Two files: both episodes of the show. The movie is not in this group, so it stays.
        waitUntil { s.list("/dvr/files?deleted=true").size == 2 }
    }

    @Test
    fun choosingASeasonOnAShowPageMovesToItsFirstEpisode() {
        // Oldest first, so the list follows air time, except that extras come last.
        AppSettings.airingOrder = "oldest"
        val show = dvr.addGroup("Quiz Night", mapOf("SeriesID" to "quiz"))
        // Season and episode pairs, aired 8 - 2·season - n days ago: S1E1 5 days, S1E2 4, S2E1 3,
        // S0E1 7. The season-0 extra is the oldest, yet the page lists it last.
        for ((season, n) in listOf(1 to 1, 1 to 2, 2 to 1, 0 to 1)) {
            dvr.addRecording("Quiz Night", s.now - day * (8 - 2 * season - n), 1800,
                mapOf("SeriesID" to "quiz", "SeasonNumber" to season, "EpisodeNumber" to n), mapOf("GroupID" to show))
        }
        s.connect()
        val root = s.show(GroupFragment().withArguments("group" to show)).requireView()
        val grid = root.findViewById<HorizontalGridView>(R.id.group_recordings)
        waitUntil { s.find(root, "Season 2") != null }
        // Oldest first, the extras are listed last: season 2 begins after season 1's two episodes.
        s.card(root, "Season 2").let { it.onFocusChangeListener.onFocusChange(it, true) }
        s.idle()
        // Index 2: S1E1 sits at 0, S1E2 at 1 and S2E1 at 2.
        assertEquals(2, grid.selectedPosition)
    }

    @Test
    fun episodeModalMarksWatchedAndDeletes() {
        // A recording of a guide channel shows the channel's logo.
        dvr.addChannel("5.1", "WLAN", mapOf("Image" to s.logoUrl))
        val onChannel = dvr.addRecording("Evening News", s.now - day, 1800, mapOf("Channel" to "5.1"))
        val ids = library()
        // The modal for the guide channel's recording is opened first. withLogo waits until it has
        // asked the logo host for the channel's image.
        s.withLogo { s.showModal(StackedModal.createForRecording(s.client.findRecording(onChannel)!!)) }
        // A second modal, this one for the first episode, in its own activity.
        val modal = s.showModal(StackedModal.createForRecording(s.client.findRecording(ids["ep1"])!!))
        val view = s.top(modal).requireView()
        assertEquals("Mark Watched", s.label(view, R.id.button_mark_watched))
        s.click(view, R.id.button_mark_watched)
        // The label flips once the change has gone through.
        waitUntil { s.label(view, R.id.button_mark_watched) == "Mark Unwatched" }
        s.click(view, R.id.button_delete)
        waitUntil { s.list("/dvr/files?deleted=true").any { it.getString("ID") == ids["ep1"] } }
    }

    @Test
    fun moviePageFavouritesMarksWatchedAndTrashesTheMovie() {
        val ids = library()
        val page = s.show(MovieFragment().withArguments("recording" to ids["movie"]))
        val root = page.requireView()
        s.click(root, R.id.button_more)
        s.choose("Add to Favorites")
        // The page's own recording must show the favorite before the menu is opened again.
        waitUntil { page.recording!!.favorited }
        s.click(root, R.id.button_more)
        s.choose("Mark Watched")
        waitUntil { s.list("/dvr/files").first { it.getString("ID") == ids["movie"] }.getBoolean("Watched") }
        s.click(root, R.id.button_delete)
        waitUntil { s.list("/dvr/files?deleted=true").any { it.getString("ID") == ids["movie"] } }
    }

    @Test
    fun aMoviesPageTakesTmsDataWithNullsAsNone() {
        // TMS data whose cast and director lists hold only null, with no long description, next to
        // a short Summary.
        val id = dvr.addRecording("Old Film", s.now - day, 5400, mapOf("Categories" to listOf("Movie"), "Summary" to "A short summary",
            "Raw" to mapOf("program" to mapOf("topCast" to listOf(null), "directors" to listOf(null)))))
        s.connect()
        val root = s.show(MovieFragment().withArguments("recording" to id)).requireView()
        // With no long description, the page shows the short summary.
        assertEquals("A short summary", root.findViewById<TextView>(R.id.movie_summary).text.toString())
    }

    @Test
    fun quickActionOnALibraryRowMarksTheEpisodeWatched() {
        val ids = library()
        val home = s.show(LibraryFragment()).requireView()
        waitUntil { s.find(home, "Episode 1") != null }
        // A long press opens the list dialog of quick actions for the card.
        s.card(home, "Episode 1").performLongClick()
        s.choose("Mark Watched")
        waitUntil { s.list("/dvr/files").first { it.getString("ID") == ids["ep1"] }.getBoolean("Watched") }
    }

    @Test
    fun strmlnkRecordingsOpenTheirLinkInAnotherApp() {
        // A movie whose path ends in .strmlnk and which carries one stream link.
        val id = movie("Streamed", mapOf("Path" to "Movies/Streamed.strmlnk", "StreamLinks" to listOf("nflx://movies.netflix.com/title/80100172")))
        s.connect()
        // play is called directly on the client's recording with the application context. The
        // activity it starts is then read from the shadow.
        s.client.findRecording(id)!!.play(RuntimeEnvironment.getApplication())
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The intent's data is the http address checked here, not the stored link as it stands.
        assertEquals("http://www.netflix.com/title/80100172", intent.dataString)
        assertEquals("30", intent.getStringExtra("source"))
    }

    @Test
    fun trashListsRestoresDeletesAndEmpties() {
        val ids = library()
        listOf("ep1", "ep2", "movie").forEach { s.client.deleteRecording(s.client.findRecording(ids[it])!!) }
        waitUntil { s.list("/dvr/files?deleted=true").size == 3 }
        val trash = s.show(TrashFragment())
        val root = trash.requireView()
        s.waitText(root, "Big Film")
        // Each trash item shows its removal period.
        s.waitText(root, "Scheduled to be removed in 30 days.")

        s.card(root, "Big Film").performClick()
        s.choose("Restore")
        // Restore returns the movie to the live list and takes it off the trash screen. The next
        // wait lets the client find it again before the page is used further.
        waitUntil { s.list("/dvr/files").any { it.getString("ID") == ids["movie"] } && !shows(root, "Big Film") }
        waitUntil { s.client.findRecording(ids["movie"]) != null }

        s.card(root, "Morning Show • Season 1, Episode 1").performClick()
        // "Delete Now" asks again, and "Delete" confirms it.
        s.choose("Delete Now")
        s.choose("Delete")
        // Only episode 2 is left in the trash.
        waitUntil { s.list("/dvr/files?deleted=true").map { it.getString("ID") } == listOf(ids["ep2"]) }

        // Called directly on the fragment to open its confirmation, which "Empty Trash" accepts.
        trash.confirmEmptyTrash()
        s.choose("Empty Trash")
        waitUntil { s.list("/dvr/files?deleted=true").isEmpty() && shows(root, "The trash is currently empty.") }
    }

    @Test
    fun leavingThePlayerSavesTheResumePosition() {
        // A media file from the test resources, used as the recording's path so the player has
        // real data to play.
        val media = File(javaClass.getResource("/playback/sample.ts")!!.toURI()).path
        val show = dvr.addGroup("Show")
        // A 10-second recording of the show.
        val id = dvr.addRecording("Show", s.now - day, 10, fields = mapOf("GroupID" to show, "Path" to media))
        s.connect()
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("recording", id)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // A limit of 30 is passed to waitUntil, while the player runs past 3 seconds.
        waitUntil(30) { MpvPlayer.getPosition() > 3 }
        player.finishPlayback()
        waitUntil { s.list("/dvr/files").single().getInt("PlaybackTime") >= 3 }
    }
}
