package com.lanrivik.android

import android.content.Intent
import com.lanrivik.android.dvr.Client
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.stubs.dvr.DvrServerStandIn
import java.io.File
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** What the playback test classes share: the DVR stand-in, a sample recording, headless mpv, players closed after each test. */
abstract class PlaybackTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected val dvr = DvrServerStandIn().start(advertise = false)
    /** 10 s of MPEG-TS: 32x24 MPEG-2 video and two mp2 audio tracks (eng, spa). */
    protected val media = File(javaClass.getResource("/playback/sample.ts")!!.toURI()).path
    protected val now = System.currentTimeMillis() / 1000
    /** The player [open] started last. */
    protected var player: PlayerActivity? = null
    protected val activities = mutableListOf<ActivityController<*>>()

    @Before
    fun headless() {
        // mpv reads mpv.conf from the config dir MpvPlayer gives it: no picture or sound on this host.
        File(app.filesDir, "mpv").apply { mkdirs() }.resolve("mpv.conf").writeText("vo=null\nao=null\n")
    }

    @After
    fun stop() {
        activities.reversed().forEach { runCatching { it.pause().stop() }; runCatching { it.destroy() } }
        dvr.stop()
    }

    /** Points the app at the stand-in, as the saved DVR address does, and waits until [ready]. */
    protected fun connect(ready: (Client) -> Boolean): Client {
        DvrDiscovery.server?.stopEventPipe()
        val client = Client(dvr.baseUrl).also { DvrDiscovery.server = it }
        waitUntil { ready(client) }
        return client
    }

    protected fun open(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).also { activities += it }.setup().get().also { player = it }
}
