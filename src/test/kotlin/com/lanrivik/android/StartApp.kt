package com.lanrivik.android

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

/**
 * The program's start under Robolectric (its host here), not a test: the Application and MainActivity as the
 * manifest declares them, with the DVR stand-in on loopback, which the app finds by DNS-SD. It idles
 * the main looper until the screen settles, then writes target/start/<name>.png and <name>.txt (the shown texts).
 * Options (system properties): start.mode=tv|touch, start.tab=<tab extra>, start.uri=<deep link>, start.dvr=false,
 * start.keys=<remote keys>, start.click=<shown texts>; an activity that the start's activity starts (a play link) is followed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val tv = System.getProperty("start.mode", "tv") == "tv"
        RuntimeEnvironment.setQualifiers(if (tv) "+w960dp-h540dp-land-television" else "+w411dp-h891dp-port")
        // mpv plays with no picture or sound on this host
        File(RuntimeEnvironment.getApplication().filesDir, "mpv").apply { mkdirs() }.resolve("mpv.conf").writeText("vo=null\nao=null\n")
        val server = if (System.getProperty("start.dvr", "true") == "true") DvrServerStandIn().start() else null
        server?.let { seed(it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("start.tab")?.let { intent.putExtra("tab", it) }
        System.getProperty("start.uri")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        shadowOf(activity).nextStartedActivity?.let {
            activity = Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get()
            settle()
        }
        // the remote's keys (e.g. DPAD_CENTER), then the shown texts clicked as a tap or the remote's OK does, in turn
        System.getProperty("start.keys")?.split(",")?.forEach { key ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, code)) }
            settle()
        }
        System.getProperty("start.click")?.split(",")?.forEach { text ->
            var v = views(top(activity)).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
                ?: throw AssertionError("no \"$text\" among ${texts(top(activity))}")
            while (!v.isClickable && v.parent is View) v = v.parent as View
            v.performClick()
            settle()
        }
        val name = System.getProperty("start.name", if (tv) "tv" else "touch")
        val out = File("target/start").apply { mkdirs() }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // a dialog shows at the middle of the screen, over it
        val dialog = top(activity).takeIf { it !== root }?.also {
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText((texts(root) + (dialog?.let(::texts) ?: emptyList())).joinToString("\n"))
        println("start: wrote ${File(out, "$name.png").absolutePath}")
        server?.stop()
    }

    /** A few channels with what is on now and next, and recordings, so the screens have something to show; each plays the sample media. */
    private fun seed(dvr: DvrServerStandIn) {
        val now = System.currentTimeMillis() / 1000 / 1800 * 1800
        val media = File(javaClass.getResource("/playback/sample.ts")!!.toURI()).path
        listOf("2.1" to "Lakeside News", "4.1" to "Valley Sports", "7.1" to "Hilltop Movies").forEachIndexed { i, (number, name) ->
            dvr.addChannel(number, name, mapOf("Favorite" to true, "Path" to media))
            dvr.addAiring(number, name, now, 1800, mapOf("EpisodeTitle" to "$name Today", "Summary" to "What is on $name now."))
            dvr.addAiring(number, name, now + 1800, 3600, mapOf("EpisodeTitle" to "$name Tonight"))
            dvr.addRecording("$name Special", now - 86400 * (i + 1), 1800, mapOf("Channel" to number), mapOf("Path" to media))
        }
    }

    /** Runs the main looper for about ten seconds, its clock moving with the time waited, so the screen settles. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(250)
        }
    }

    /** The top window: the activity's newest dialog still showing, else the activity. */
    private fun top(activity: Activity): View = ShadowDialog.getShownDialogs()
        .lastOrNull { d -> d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity } }
        ?.window?.decorView ?: activity.window.decorView

    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun pageText(view: WebView): List<String> = shadowOf(view).lastLoadedUrl?.takeIf { it.startsWith("file:///android_asset/") }
        ?.let { url -> runCatching { view.context.assets.open(url.removePrefix("file:///android_asset/")).reader().readText() }.getOrNull() }
        ?.replace(Regex("(?s)<(head|script|style).*?</\\1>|<[^>]+>"), "\n")?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        // the host draws no web page: its address, and for a page of the app's assets the text it shows
        view is WebView -> listOfNotNull(shadowOf(view).lastLoadedUrl) + pageText(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
