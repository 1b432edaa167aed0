// Stand-in for the native helper's frame listener (see Helper.kt): on Android the helper creates it for mpv's
// SurfaceTexture and it tells mpv a frame is ready. The JVM host has no SurfaceTexture frames to report.
package io.mpv

import android.graphics.SurfaceTexture

class NativeOnFrameAvailableListener(val handle: Long) : SurfaceTexture.OnFrameAvailableListener {
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {}
}
