/*
 * Checks the decisions playback rests on, mostly without watching frames. It covers which URL is
 * chosen for a recording or channel given a local or remote server, the bitrate, always-HLS, tuner
 * reachability and tuner sharing. It also checks how a group orders its playlist, that a shuffled
 * playlist plays each recording once, how the sleep timer is replaced or cancelled, and where
 * seeks land. It shares PlaybackTestBase's server and player helpers, and timers are tested by
 * moving the main looper's clock with idle.
 */
package com.lanrivik.android

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import com.lanrivik.android.channels.HDHRGoStreamer
import com.lanrivik.android.dvr.Client
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.HLSStreamer
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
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

/** The rules playback rests on: which stream is asked for, playlist order, the sleep timer's end, where seeks may go. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest : PlaybackTestBase() {
    /**
     * Advances the main looper's clock by whole minutes, running every task that falls due in that
     * span.
     */
    private fun idle(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun theStreamFollowsTheServerTheBitrateAndWhereTheTunerIsReachable() {
        val id = dvr.addRecording("News", now - 3600, 10, fields = mapOf("Path" to media))
        dvr.addChannel("5", "Five")
        // Waits both for the recording and for HDHR discovery to report channel 5 on the VIRTUAL
        // device.
        val client = connect { it.findRecording(id) != null && HdhrDiscovery.devices["VIRTUAL"]?.channels?.any { c -> c.guideNumber == "5" } == true }
        val recording = client.findRecording(id)!!
        val channel = HdhrDiscovery.devices["VIRTUAL"]!!.channels.first { it.guideNumber == "5" }
        val base = dvr.baseUrl

        // A local server at bitrate 0 is read directly
        assertFalse(client.canUseDvrStreaming())
        assertEquals("$base/devices/VIRTUAL/channels/5/stream.mpg", client.getChannelStreamUrl(channel))
        // The recording is read straight from its file on the DVR.
        assertEquals("$base/dvr/files/$id/stream.mpg", PlaybackSource(recording).url)
        // A bitrate asks the DVR for HLS at that rate; always-HLS at 0 copies the source
        AppSettings.localBitrate = 4000
        assertTrue(client.canUseDvrStreaming())
        // The live channel uses hls+nocache while the recording uses plain hls, and both carry
        // bitrate=4000.
        assertEquals("hls+nocache://$base/devices/VIRTUAL/channels/5/hls?level=40&bitrate=4000", HLSStreamer(channel).url)
        assertEquals("hls://$base/dvr/files/$id/hls?level=40&bitrate=4000", HLSStreamer(recording).url)
        AppSettings.localBitrate = 0
        AppSettings.isAlwaysUseHls = true
        assertTrue(client.canUseDvrStreaming())
        // codec=copy&format=copy asks for the source stream unchanged.
        assertEquals("hls://$base/dvr/files/$id/hls?codec=copy&format=copy", HLSStreamer(recording).url)
        // A remote server always streams HLS, and only of its own virtual tuner
        AppSettings.isAlwaysUseHls = false
        // This client points at the same server, but its host path marks it as remote.
        val remote = Client("$base/x.channelsdvr.net")
        // Each remote channel URL ends with a session value, so only the prefix is compared.
        assertTrue(remote.getChannelStreamUrl(channel).startsWith("$base/x.channelsdvr.net/devices/VIRTUAL/channels/5/hls?codec=copy&format=copy&session="))
        // A device with any other deviceID is not playable through the remote server.
        assertFalse(remote.isPlayable(channel.device!!.copy(deviceID = "1050ABCD")))

        // Tuner streams: through the DVR when the tuner is not on this network, else from the tuner itself,
        // unless tuner sharing sends it through a paid DVR
        MpvPlayer.init(app)
        HDHRGoStreamer.init(app)
        // The device is not yet reachable locally, so the stream goes through the DVR on its
        // loopback port.
        assertTrue(HDHRGoStreamer(channel).url.startsWith("hdhrv2+dvr://127.0.0.1:${dvr.port}/?device=VIRTUAL&channel=5&"))
        channel.device!!.apply { isAvailableLocally = true; ipAddress = "127.0.0.1" }
        // Port 5004 with the guide number in the path addresses the tuner directly.
        assertTrue(HDHRGoStreamer(channel).url, HDHRGoStreamer(channel).url.startsWith("hdhrv2://127.0.0.1:5004/5?"))
        AppSettings.putBoolean("dvr.tuner_sharing", true)
        // Sharing is switched on and the subscription made active; the refresh below lets the
        // client read that status before the URL is checked again.
        dvr.subscriptionStatus = "active"
        var refreshed = false
        client.refresh { refreshed = true }
        waitUntil { refreshed && DvrDiscovery.isConnected }
        assertTrue(HDHRGoStreamer(channel).url.startsWith("hdhrv2+dvr://"))
    }

    @Test
    fun aPlaylistGoesBySeasonAndEpisodeWithSpecialsLast() {
        fun episode(group: String, season: Int, episode: Int) = dvr.addRecording("Show", now - 3600, 10,
            mapOf("SeasonNumber" to season, "EpisodeNumber" to episode), mapOf("GroupID" to group, "Path" to media))
        // Each group gets a season 0 special and then 2x1, 1x2 and 1x1, added out of order.
        val oldest = dvr.addGroup("Show")
        val newest = dvr.addGroup("Show", mapOf("NewestFirst" to true))
        val a = listOf(episode(oldest, 0, 5), episode(oldest, 2, 1), episode(oldest, 1, 2), episode(oldest, 1, 1))
        val b = listOf(episode(newest, 0, 5), episode(newest, 2, 1), episode(newest, 1, 2), episode(newest, 1, 1))
        val client = connect { it.groups[oldest] != null && it.groups[newest] != null && it.recordings.size == 8 }

        // Oldest first gives 1x1, 1x2, 2x1, with the season 0 special last.
        assertEquals(listOf(a[3], a[2], a[1], a[0]), client.groups[oldest]!!.getOrderedRecordings(forAutoPlay = true).map { it.recordingId })
        // NewestFirst reverses the order to 2x1, 1x2, 1x1, but the special still comes last.
        assertEquals(listOf(b[1], b[2], b[3], b[0]), client.groups[newest]!!.getOrderedRecordings(forAutoPlay = true).map { it.recordingId })
    }

    @Test
    fun aShuffledPlaylistStartsWithTheChosenRecordingAndPlaysEachOnce() {
        val group = dvr.addGroup("Show")
        val ids = (1..3).map { dvr.addRecording("Show", now - 3600, 10, mapOf("EpisodeNumber" to it), mapOf("GroupID" to group, "Path" to media)) }
        AppSettings.setContinuousPlayback(true)
        val client = connect { it.groups[group] != null && it.recordings.size == 3 }

        var player: PlayerActivity? = null
        // Starts at the third recording with shuffle on; each recording lasts 10 s.
        client.groups[group]!!.play(app, startWithRecording = ids[2], shuffle = true) { intent, _ -> player = open(intent) }
        val played = mutableListOf<String>()
        // One pass per recording, until the player finishes after the last one.
        while (!player!!.isFinishing) {
            // Waits for either the end of the playlist or a recording not yet played to be
            // playing.
            waitUntil(20) { player!!.isFinishing || MpvPlayer.getState() == PlayerState.PLAYING && player!!.currentRecording!!.recordingId !in played }
            if (player!!.isFinishing) break
            played += player!!.currentRecording!!.recordingId
            // Seeking to 9.8 s of 10 ends the file almost at once, so the next one starts.
            MpvPlayer.seekTo(9.8)
            waitUntil(20) { player!!.isFinishing || player!!.currentRecording!!.recordingId != played.last() }
        }
        // The chosen recording plays first, and the set plus a size of 3 show that each played
        // exactly once.
        assertEquals(ids[2], played.first())
        assertEquals(ids.toSet(), played.toSet())
        assertEquals(3, played.size)
    }

    @Test
    fun aNewSleepTimerReplacesTheRunningOneAndTurningItOffEndsNothing() {
        val player = open(Intent(app, PlayerActivity::class.java))
        player.sleepTimer = SleepTimer.Minutes30
        // The 30-minute timer has run 20 minutes when it is replaced. If it were still running it
        // would fire at 30 minutes, 10 into the new timer, which the 14-minute check would catch.
        idle(20)
        player.sleepTimer = SleepTimer.Minutes15
        idle(14)
        assertFalse(player.isFinishing)
        idle(1)
        assertTrue(player.isFinishing)

        val other = open(Intent(app, PlayerActivity::class.java))
        other.sleepTimer = SleepTimer.Minutes15
        // The panel's Sleep Timer row turns a running timer off
        other.onOptionSelected(PlaybackSettingsFragment.Option.SleepTimer(other.sleepTimer))
        assertEquals(SleepTimer.Off, other.sleepTimer)
        // An hour passes with no finish, so turning the timer off cancelled the 15-minute one.
        idle(60)
        assertFalse(other.isFinishing)
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp")
    fun seeksWaitForAFileAndADragNeverGoesBeforeTheStart() {
        MpvPlayer.init(app)
        // Waits for mpv to settle with no file loaded.
        waitUntil { MpvPlayer.getState() == PlayerState.STOPPED }
        MpvPlayer.seekTo(5.0)
        MpvPlayer.seekRelative(5.0)
        // Seeks with no file do not change the state; it stays STOPPED.
        assertEquals(PlayerState.STOPPED, MpvPlayer.getState())

        val id = dvr.addRecording("News", now - 3600, 10, fields = mapOf("Path" to media))
        // Plays the recording, keeping the opened PlayerActivity from the start callback.
        val player = connect { it.findRecording(id) != null }.findRecording(id)!!.let { r -> var p: PlayerActivity? = null; r.play(app) { i, _ -> p = open(i) }; p!! }
        // Past 2 s, a 7.5 s step back would go below zero.
        waitUntil(20) { MpvPlayer.getState() == PlayerState.PLAYING && MpvPlayer.getPosition() > 2 }
        // 24 px back across 1920 is 7.5 s back: from 2 s that is the start, not 5.5 s before the end
        // (a drag must pass the touch slop, 16 px here, to count)
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 100f, 0))
        player.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 176f, 100f, 0))
        player.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 176f, 100f, 0))
        // Under 1.5 s shows the seek stopped at the start. A wrap to 5.5 s before the end of the
        // 10 s file would read about 4.5 s.
        waitUntil { MpvPlayer.getState() == PlayerState.PLAYING && MpvPlayer.getPosition() < 1.5 }
    }
}
