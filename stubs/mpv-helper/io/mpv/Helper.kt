// Stand-in for the app's native JNI helper, which is not in the tree: on Android it puts the C numeric locale in
// place that mpv_create needs (setupLocale) and hands mpv the video and subtitle surfaces and a SurfaceTexture frame
// listener. The JVM host has no display: setupLocale leaves the locale the process started with (run it in the C
// locale), and a surface attached here is only held, so mpv plays with no picture.
package io.mpv

import android.os.Handler
import android.view.Surface

class Helper {
    /** The surfaces attached per mpv handle address: "video" and "subtitles". */
    val surfaces = mutableMapOf<Long, MutableMap<String, Surface>>()

    fun setupLocale() {}

    fun attachSurfaceTextureListener(handle: Long, listener: Class<*>, handler: Handler) {}

    fun attachSurface(handle: Long, surface: Surface) {
        surfaces.getOrPut(handle) { mutableMapOf() }["video"] = surface
    }

    fun detachSurface(handle: Long) {
        surfaces[handle]?.remove("video")
    }

    fun attachSubtitlesSurface(handle: Long, surface: Surface) {
        surfaces.getOrPut(handle) { mutableMapOf() }["subtitles"] = surface
    }

    fun detachSubtitlesSurface(handle: Long) {
        surfaces[handle]?.remove("subtitles")
    }
}
