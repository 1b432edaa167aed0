/*
 * Turns a single tap on the player into a setPosition call with the hint delay.
 */
package com.lanrivik.android

import android.view.GestureDetector
import android.view.MotionEvent

class GestureListener (
    private val activity: PlayerActivity
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Claims each down event so the detector goes on to report the tap.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        activity.setPosition( PlayerActivity.hintDelay )
        return true
    }

}
