package com.lanrivik.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrivik.stubs.dvr.DvrServerStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

/**
 * The program's start under Robolectric (its host here), not a test: the Application and MainActivity as the
 * manifest declares them, with the DVR stand-in on loopback, which the app finds by DNS-SD. It idles
 * the main looper until the screen settles, then writes target/start/<name>.png and <name>.txt (the shown texts).
 * Options (system properties): start.mode=tv|touch, start.tab=<tab extra>, start.uri=<deep link>, start.dvr=false.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val tv = System.getProperty("start.mode", "tv") == "tv"
        RuntimeEnvironment.setQualifiers(if (tv) "+w960dp-h540dp-land-television" else "+w411dp-h891dp-port")
        val server = if (System.getProperty("start.dvr", "true") == "true") DvrServerStandIn().start() else null
        server?.let { seed(it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("start.tab")?.let { intent.putExtra("tab", it) }
        System.getProperty("start.uri")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        val name = System.getProperty("start.name", if (tv) "tv" else "touch")
        val out = File("target/start").apply { mkdirs() }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(texts(root).joinToString("\n"))
        println("start: wrote ${File(out, "$name.png").absolutePath}")
        server?.stop()
    }

    /** A few channels with what is on now and next, and two recordings, so the screens have something to show. */
    private fun seed(dvr: DvrServerStandIn) {
        val now = System.currentTimeMillis() / 1000 / 1800 * 1800
        listOf("2.1" to "Lakeside News", "4.1" to "Valley Sports", "7.1" to "Hilltop Movies").forEachIndexed { i, (number, name) ->
            dvr.addChannel(number, name, mapOf("Favorite" to true))
            dvr.addAiring(number, name, now, 1800, mapOf("EpisodeTitle" to "$name Today", "Summary" to "What is on $name now."))
            dvr.addAiring(number, name, now + 1800, 3600, mapOf("EpisodeTitle" to "$name Tonight"))
            dvr.addRecording("$name Special", now - 86400 * (i + 1), 1800, mapOf("Channel" to number))
        }
    }

    /** Runs the main looper for about ten seconds, its clock moving with the time waited, so the screen settles. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(250)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
