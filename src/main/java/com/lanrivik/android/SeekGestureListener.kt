/*
 * Gesture listener that drives touch seeking. A touch-down while playing or paused pauses playback
 * and starts a live preview from the current position. Scrolls then record the horizontal drag
 * distance on the activity.
 */
package com.lanrivik.android

import android.view.GestureDetector
import android.view.MotionEvent
import io.mpv.MpvPlayer
import io.mpv.PlayerState

class SeekGestureListener(private val activity: PlayerActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean {
        // In any other player state, returning false tells the detector not to track this gesture,
        // so no scroll callbacks follow.
        return if (MpvPlayer.getState() == PlayerState.PLAYING || MpvPlayer.getState() == PlayerState.PAUSED) {
            MpvPlayer.pause()
            activity.touchOffset = 0f
            activity.previewSeconds = activity.positionMillis
            activity.liveSeekEnabled = true
            true
        } else {
            false
        }
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // The offset is measured from the gesture's first touch, not from the last scroll step, so
        // it holds the whole drag.
        activity.touchOffset = e2.rawX - e1.rawX
        activity.hideTimelineTimer()
        return true
    }
}
