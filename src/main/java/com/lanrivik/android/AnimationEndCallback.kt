/*
 * Animation listener that acts only when an animation finishes, asking the guide adapter, if one
 * was given, to refresh its visible cards.
 */
package com.lanrivik.android

import android.view.animation.Animation

class AnimationEndCallback(private val adapter: QuickGuideAdapter?) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        adapter?.refreshVisibleCards()
    }

    override fun onAnimationStart(animation: Animation?) {
    }
}
