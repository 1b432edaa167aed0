/*
 * Drives PlayerActivity end to end with headless mpv, using content added to the test DVR server
 * from PlaybackTestBase. Each test sets up recordings, group playlists or live channels, connects
 * with connect, and starts playback through the app's own launch or play calls, whose intent goes
 * to open. It then waits on MpvPlayer's state, position and properties. Menus are worked by
 * reading and clicking rows of the latest AlertDialog and idling the main looper. Shown text is
 * found by walking the window's view tree. A @Before step resets mpv's audio track choice, since a
 * track picked in one test would otherwise carry over to the next.
 */
package com.lanrivik.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.lanrivik.android.dvr.Client
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.HLSStreamer
import com.lanrivik.android.util.ApiServer
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DisplayModeManager
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.stubs.dvr.DvrServerStandIn
import io.mpv.MpvPlayer
import io.mpv.PlayerState
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** Playback through the real libmpv, headless, against the DVR stand-in and the libchannels stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest : PlaybackTestBase() {
    /** What a screen does with the player intent a job hands back: starts the player. */
    private val start: (Intent, Int) -> Unit = { intent, _ -> open(intent) }

    /**
     * Runs only once mpv has a handle, so a test that runs before mpv has started skips it.
     */
    @Before
    fun firstAudioTrack() {
        // a track picked in an earlier test stays mpv's choice for the next file
        if (MpvPlayer.getHandle() != null) MpvPlayer.setPropertyString("aid", "auto")
    }

    /** Plays a 10 s recording from its start (Recording.play) until mpv reports it playing. */
    private fun playRecording(fields: Map<String, Any?> = emptyMap(), airing: Map<String, Any?> = emptyMap()): PlayerActivity {
        // The recording began an hour ago and lasts 10 s, and its Path is the sample file so real
        // media is served. In the right-hand map, entries of fields win over Path on a duplicate
        // key, since the right side of + wins.
        val id = dvr.addRecording("News", now - 3600, 10, airing, mapOf("Path" to media) + fields)
        // connect waits until the client lists the recording, so findRecording cannot return null
        // here and trip the !!.
        connect { it.findRecording(id) != null }.findRecording(id)!!.play(app, start)
        // A position above zero shows frames are really being decoded, not just a PLAYING state
        // reported before the file starts.
        waitUntil(20) { MpvPlayer.getState() == PlayerState.PLAYING && MpvPlayer.getPosition() > 0 }
        // player was set by open inside the start callback, so it is the activity just launched.
        return player!!
    }

    /** Picks row [index] of the dialog shown last. */
    private fun choose(index: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        // Idling lets the click's handler run and any following dialog appear before the caller
        // reads items.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads every row label of the latest dialog in adapter order, as the strings the assertions
     * compare.
     */
    private fun items(): List<String> = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.let { a ->
        (0 until a.count).map { a.getItem(it).toString() }
    }

    /**
     * Collects the text of each TextView under view in depth-first order; every other kind of view
     * is skipped.
     */
    private fun texts(view: View): List<String> = views(view).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Flattens a view and all its descendants, parent before children, recursing through each
     * ViewGroup.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the touch player's Options button. */
    private fun touchOptions(player: PlayerActivity) {
        // single fails the test if the window holds no Options label, or more than one.
        views(player.window.decorView).single { (it as? TextView)?.text == "Options" }.performClick()
    }

    @Test
    fun aLibraryPlaylistPlaysInOrderReportingPositionAndDurationThenGoesOnToTheNext() {
        // Two 10 s episodes in one group, aired two hours and one hour ago and numbered 1 and 2,
        // so the playlist has a defined order.
        val group = dvr.addGroup("Show")
        val first = dvr.addRecording("Show", now - 7200, 10, mapOf("EpisodeNumber" to 1), mapOf("GroupID" to group, "Path" to media))
        val second = dvr.addRecording("Show", now - 3600, 10, mapOf("EpisodeNumber" to 2), mapOf("GroupID" to group, "Path" to media))
        // Turned on so the player can be seen moving on from the first episode to the second.
        AppSettings.setContinuousPlayback(true)
        // Waits until both the group and both of its recordings are known.
        val client = connect { it.groups[group] != null && it.recordings.size == 2 }

        client.groups[group]!!.play(app, callback = start)
        val player = player!!
        // A position past 1 s makes the overlay's time read at least 0:00:01.
        waitUntil(20) { MpvPlayer.getPosition() > 1 }
        assertEquals(first, player.currentRecording!!.recordingId)
        assertEquals(10.0, MpvPlayer.getDuration(), 0.5)
        player.showInfoMenu()
        // The info line shows title, position and duration, for example "Show 0:00:03 / 0:00:10".
        // The duration may read 9 or 10 s, matching the 0.5 s tolerance on the 10 s sample above.
        assertTrue(texts(player.window.decorView).toString(), texts(player.window.decorView).any { Regex("Show +0:00:0[1-9] / 0:00:(09|10)").matches(it) })

        // Seeking to 9.5 s of the 10 s file leaves half a second, so the end is reached quickly
        // and the playlist advances.
        MpvPlayer.seekTo(9.5)
        waitUntil(20) { player.currentRecording?.recordingId == second && MpvPlayer.getPosition() > 0.5 }
        // After the second of two episodes, nothing remains queued.
        assertFalse(player.hasNextInPlaylist())
    }

    @Test
    fun aLiveChannelOfTheDvrPlaysThroughItsTunerStreamInMpv() {
        // Channel 5's stream is the sample file.
        dvr.addChannel("5", "Five", mapOf("Path" to media))
        connect { GuideProvider.getEntry("5") != null && it.isDvrEnabled }

        // With a null airing there is no start-point dialog to answer; playback is awaited
        // straight away.
        PlayerActivity.launch(app, "5", null, callback = start)
        waitUntil(20) { MpvPlayer.getState() == PlayerState.PLAYING && MpvPlayer.getPosition() > 0.5 }
        // The URL checked next carries the test server's port, which shows the tuner stream is
        // read through this DVR.
        assertEquals("5", player!!.currentGuideEntry!!.channel.number)
        // The DVR's own device is not on this network: libchannels reads the tuner's stream through the DVR.
        assertTrue(MpvPlayer.getStringProperty("path")!!, MpvPlayer.getStringProperty("path")!!
            .startsWith("hdhrv2+dvr://127.0.0.1:${dvr.port}/?device=VIRTUAL&channel=5&"))
    }

    @Test
    fun anAiringBeingRecordedPlaysFromItsRecordingOrLiveAsChosen() {
        dvr.addChannel("5", "Five", mapOf("Path" to media))
        // The airing began a minute ago and runs an hour, so it is on now.
        val program = dvr.addAiring("5", "News", now - 60, 3600)
        // The recording covers the same span and is linked to the airing by ProgramID.
        val file = dvr.addRecording("News", now - 60, 3600, mapOf("ProgramID" to program), mapOf("Path" to media))
        val client = connect { GuideProvider.getEntry("5") != null && it.findRecording(file) != null && it.isDvrEnabled }
        var fetched = false
        // Fetching the guide gives the airing objects searched below.
        client.fetchGuide { fetched = true }
        waitUntil { fetched }
        // single requires exactly one guide airing with this program ID.
        val airing = client.guideEntries.flatMap { it.airings.toList() }.single { it.programID == program }
        // the DVR is recording this airing into the file
        client.createJob(airing.createJob().apply { fileId = file })
        // Waits until the new job shows on the airing as scheduled, before the launch depends on
        // it.
        waitUntil { airing.isScheduledOnChannel }

        // Launching with an airing that is being recorded offers a choice instead of playing at
        // once: row 0 plays the recording from its start, and row 1 plays the channel live.
        PlayerActivity.launch(app, "5", airing, callback = start)
        assertEquals(listOf("Watch from Beginning", "Watch Live"), items())
        choose(0)
        waitUntil(20) { MpvPlayer.getState() == PlayerState.PLAYING && MpvPlayer.getPosition() > 0 }
        // The current recording being the file shows the first choice played the recording, not
        // the channel.
        assertEquals(file, player!!.currentRecording!!.recordingId)
        // The first session is ended before the same airing is launched again.
        player!!.finishPlayback()

        PlayerActivity.launch(app, "5", airing, callback = start)
        choose(1)
        waitUntil(20) { player!!.currentGuideEntry?.channel?.number == "5" && MpvPlayer.getState() == PlayerState.PLAYING }
    }

    @Test
    fun anHlsStreamIsAskedOfTheDvrWhilePlayingAndFinishedAfter() {
        dvr.addChannel("6", "Six", mapOf("Path" to media))
        // A nonzero local bitrate makes the player ask the DVR for an HLS stream, as the path
        // prefix below confirms.
        AppSettings.localBitrate = 4000
        connect { GuideProvider.getEntry("6") != null && it.isDvrEnabled }

        PlayerActivity.launch(app, "6", null, callback = start)
        waitUntil(20) { MpvPlayer.getState() == PlayerState.PLAYING && MpvPlayer.getPosition() > 0.5 }
        assertTrue(MpvPlayer.getStringProperty("path")!!.startsWith("hls+nocache://"))
        // The server tracks each HLS stream it has open; exactly this channel's stream is expected
        // while playing.
        assertEquals(setOf("/devices/VIRTUAL/channels/6/hls"), dvr.streams)

        player!!.finishPlayback()
        // Finishing playback must close that stream on the DVR, which empties the set.
        waitUntil { dvr.streams.isEmpty() }
    }

    @Test
    fun mpvPausesSeeksAndResumesOnThePlayersCommands() {
        val player = playRecording()
        player.togglePlayPause()
        // Both the player state and mpv's own pause property are checked, so the toggle is known
        // to have reached mpv.
        waitUntil { MpvPlayer.getState() == PlayerState.PAUSED && MpvPlayer.isPaused() }
        MpvPlayer.seekTo(7.0)
        // A seek while paused is still applied; the position reaches 7 s without playing.
        waitUntil { MpvPlayer.getPosition() >= 7.0 }
        player.togglePlayPause()
        // A position above 7.2 s shows playback resumed from the seek point, not from the earlier
        // position.
        waitUntil { MpvPlayer.getState() == PlayerState.PLAYING && MpvPlayer.getPosition() > 7.2 }
    }

    @Test
    fun hlsCacheDropsOldFilesAndIsClearedWhenSpaceIsLow() {
        MpvPlayer.init(app)
        val cache = File(app.cacheDir, "hls").apply { mkdirs() }
        // 86_400_000 ms is one day: this 1000-byte file is 11 days old, and the next one is 9 days
        // old.
        val old = File(cache, "old.ts").apply { writeBytes(ByteArray(1000)); setLastModified(System.currentTimeMillis() - 11 * 86_400_000L) }
        val recent = File(cache, "recent.ts").apply { writeBytes(ByteArray(1000)); setLastModified(System.currentTimeMillis() - 9 * 86_400_000L) }
        // init removes the older file and keeps the newer one, so the age cut-off lies between 9
        // and 11 days.
        HLSStreamer.init(app)
        assertFalse(old.exists())
        assertTrue(recent.exists())

        // 512 MiB free (of 4 KiB blocks): under the 32 GiB limit, the cache goes; a stream gets the 128 MiB minimum
        ShadowStatFs.registerStats(app.cacheDir, 1 shl 20, 1 shl 17, 1 shl 17)
        // With free space under the limit, the remaining cache file goes regardless of its age.
        HLSStreamer.clearCacheIfLow()
        assertFalse(recent.exists())
        // 128L shl 20 is 134,217,728 bytes, the 128 MiB minimum.
        assertEquals(128L shl 20, HLSStreamer.getCacheSize())
    }

    @Test
    fun theOptionsMenuShowsStatsFromItsSettings() {
        val player = playRecording()
        touchOptions(player)
        // The touch Options dialog has three rows; row 2 opens Settings, and that dialog's row 2
        // turns stats on.
        assertEquals(listOf("Closed Captions", "Language", "Settings"), items())
        choose(2)
        assertEquals(listOf("Resume Auto Play", "Sleep Timer", "Show Stats"), items())
        choose(2)
        assertTrue(player.showStats)
        // Waiting covers the first update of the stats text, which starts with "AV: ".
        waitUntil { texts(player.window.decorView).any { it.startsWith("AV: ") } }
    }

    @Test
    fun captionsAndAudioPickersSelectTracksInMpv() {
        // A one-cue SRT from 0 to 9 s, attached through the recording's Extras so mpv loads it as
        // a subtitle track.
        val subtitles = File(app.cacheDir, "captions.srt").apply { writeText("1\n00:00:00,000 --> 00:00:09,000\nHello\n") }
        val player = playRecording(mapOf("Extras" to listOf(mapOf("Type" to "subtitle", "Path" to subtitles.path))))
        player.togglePlayPause()
        // The subtitle track list fills only after mpv has read the extra file.
        waitUntil { MpvPlayer.subtitleTracks.isNotEmpty() }

        touchOptions(player)
        // Options row 1 is Language, which lists the sample's two audio tracks.
        choose(1)
        assertEquals(listOf("English", "Spanish"), items())
        choose(1)
        // The player's choice is asserted right away; mpv's aid property is then waited for.
        assertEquals(2L, MpvPlayer.selectedAudioId)
        waitUntil { MpvPlayer.getLongProperty("aid") == 2L }

        touchOptions(player)
        // Options row 0 is Closed Captions, and its row 0 picks the first subtitle track, which
        // also turns CC on in AppSettings.
        choose(0)
        choose(0)
        val sid = MpvPlayer.subtitleTracks[0]["id"] as Long
        assertEquals(sid, MpvPlayer.selectedSubtitleId)
        assertTrue(AppSettings.isCcEnabled)
        waitUntil { MpvPlayer.getLongProperty("sid") == sid }
    }

    @Test
    fun theSleepTimerEndsPlaybackWhenItRunsOut() {
        val player = playRecording()
        player.togglePlayPause()
        touchOptions(player)
        // Settings, then Sleep Timer.
        choose(2)
        choose(1)
        assertEquals(listOf("15 Minutes", "30 Minutes", "1 Hour", "2 Hours", "3 Hours"), items())
        choose(0)
        // Row 0, "15 Minutes", maps to SleepTimer.Minutes15.
        assertEquals(SleepTimer.Minutes15, player.sleepTimer)

        // The looper's clock moves 14 minutes and then 1 more. Not finishing at 14 but finishing
        // at 15 shows the timer fires at its full length, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertFalse(player.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(player.isFinishing)
    }

    @Test
    @Config(qualifiers = "television")
    fun theTvSettingsPanelSelectsAudioAndShowsStats() {
        val player = playRecording()
        player.showInfoMenu()
        // Page 1 of the menu pager is the settings panel searched below.
        player.findViewById<FocusableViewPager>(R.id.player_menu_pager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val panel = player.findViewById<View>(R.id.options).parent as ViewGroup
        // the Settings tab shows each list whole: its header and every row
        listOf(R.id.audioTracks, R.id.options).map { panel.findViewById<ListView>(it) }.forEach { assertEquals(it.adapter.count, it.childCount) }
        // The lists carry header views, so their adapter is a HeaderViewListAdapter and the rows
        // come from the wrapped adapter.
        fun adapter(id: Int) = (panel.findViewById<ListView>(id).adapter as HeaderViewListAdapter).wrappedAdapter

        val options = adapter(R.id.options) as PlaybackSettingsFragment.OptionAdapter
        // The TV panel offers only these two options; index 1 is Show Stats.
        assertEquals(listOf("Sleep Timer", "Show Stats"), options.options.map { it.label })
        options.getView(1, null, panel).performClick()
        assertTrue(player.showStats)

        val audio = adapter(R.id.audioTracks)
        // Keeps the track maps as listed before the pick, so an identity check can later tell when
        // mpv republishes its list.
        val listed = MpvPlayer.audioTracks
        // Reads each row's checkmark visibility, building fresh row views from the adapter on each
        // call.
        fun checked() = (0 until audio.count).map { audio.getView(it, null, panel).findViewById<View>(R.id.checkmark).visibility == View.VISIBLE }
        audio.getView(1, null, panel).performClick()
        // The checkmark moves to the tapped row at once, before mpv reports the change.
        assertEquals(listOf(false, true), checked())
        waitUntil { MpvPlayer.getLongProperty("aid") == 2L }
        // once mpv's own track list tells of the pick, a tap on the first track moves the checkmark back to it
        waitUntil { MpvPlayer.audioTracks[1] !== listed[1] }
        audio.getView(0, null, panel).performClick()
        assertEquals(listOf(true, false), checked())
        waitUntil { MpvPlayer.getLongProperty("aid") == 1L }
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp")
    fun theOverlayShowsTheRecordingAndADragSeeksFromWhereItWas() {
        // Commercial marks at 2 s and 4 s, marked verified, and a quality rating of 3.5 on the
        // airing.
        val player = playRecording(mapOf("Commercials" to listOf(2.0, 4.0), "CommercialsVerified" to true), mapOf("QualityRating" to 3.5))
        // A down and up at the same point, with no move between, is a tap that brings up the
        // overlay.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        player.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100f, 100f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(player.window.decorView).contains("News"))
        assertEquals("3.5", player.findViewById<TextView>(R.id.airing_rating).text.toString())
        // On this wide touch screen the menu has only the Info tab.
        assertEquals(listOf("Info"), player.findViewById<TabLayout>(R.id.player_menu_tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text } })
        assertEquals(player.currentRecording, player.findViewById<RecordingMarkersView>(R.id.player_markers).recording)

        // A drag of 16 px across 1920 moves 5 s on from where playback paused
        val from = MpvPlayer.getPosition()
        // 5 s for 16 px is 0.3125 s per pixel, the same rate as 7.5 s for 24 px in the rules test.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        player.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 116f, 100f, 0))
        player.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 116f, 100f, 0))
        // The window from 4.5 to 6 s allows for timing slack around the 5 s step.
        waitUntil { MpvPlayer.getPosition() >= from + 4.5 }
        assertTrue(MpvPlayer.getPosition() < from + 6)
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp")
    fun theOverlayDrawsTheMarkersOfARecordingWithAnOddCommercialList() {
        // Commercials holds a single value, so the list has an odd length.
        val player = playRecording(mapOf("Commercials" to listOf(2.0), "CommercialsVerified" to true))
        player.showInfoMenu()
        shadowOf(Looper.getMainLooper()).idle()
        val markers = player.findViewById<RecordingMarkersView>(R.id.player_markers)
        assertEquals(player.currentRecording, markers.recording)
        // Passes as long as drawing onto the 1920x8 bitmap does not throw; the pixels are not
        // checked.
        markers.draw(Canvas(Bitmap.createBitmap(1920, 8, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun refreshRateMatchingAsksTheDisplayFor50HzAndOffLeavesItToTheSystem() {
        // An intent with no extras is enough to get an activity whose window attributes receive
        // the rate.
        val player = open(Intent(app, PlayerActivity::class.java))
        DisplayModeManager.setDisplayMode(player, "applaunch")
        assertEquals("applaunch", AppSettings.modeSwitchStyle)
        // In applaunch mode the window asks for 50 Hz.
        assertEquals(50f, player.window.attributes.preferredRefreshRate)
        DisplayModeManager.setDisplayMode(player, "off")
        // A preferred rate of 0 states no preference, leaving the choice to the system.
        assertEquals(0f, player.window.attributes.preferredRefreshRate)
    }

    @Test
    @Config(qualifiers = "television")
    fun aPhoneFindsTheTvAndPlaysAChannelOnIt() {
        // The app started as a TV, which announced its API server; this same process now acts as the phone.
        RuntimeEnvironment.setQualifiers("port")
        // Stops the earlier client's event pipe and clears the server, so MainActivity starts with
        // no DVR connection.
        DvrDiscovery.server?.stopEventPipe()
        DvrDiscovery.server = null
        val main = Robolectric.buildActivity(MainActivity::class.java).also { activities += it }.setup().get()
        // serverFlow fills with the TVs discovered on the network, here this process's own API
        // server.
        waitUntil(20) { main.serverFlow!!.value.isNotEmpty() }
        val tvs = main.serverFlow!!.value
        // Exactly one TV is found, on this process's own API server port.
        assertEquals(setOf(ApiServer.port), tvs.map { it.port }.toSet())

        // The callback throws, so choosing a TV must never fall back to playing on this device.
        PlayerActivity.launch(main, "5", null) { _, _ -> throw AssertionError("played on the phone") }
        // Row 0 keeps playback on this device, and each discovered TV follows by name.
        assertEquals(listOf("This Device") + tvs.map { it.name }, items())
        choose(1)
        // Drains Robolectric's queue of started activities until one carries the channel extra 5.
        waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.any { it.getStringExtra("channel") == "5" } }
    }
}
