/*
 * Custom On Now guide card that inflates its own layout, holds the airing and guide entry it
 * shows, and recolors itself from that state. A focus change marks the view selected and then
 * recolors it, so the text color follows focus. Wobble mode runs an endless small rotation.
 * Stopping the wobble also clears the moving flag, so the next recolor drops the moving highlight.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.app.R

/**
 * The image card shown in the On Now guide.
 */
class OnNowImageCard(context: Context) : FrameLayout(context) {
    var wobbling: Boolean = false
    /**
     * When true, updateColors uses the moving background ahead of any recording or queued color.
     */
    var selectedForMoving: Boolean = false
    var airing: Airing? = null
    var guideEntry: GuideEntry? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.on_now_image_card, this)

        // Focusable for D-pad navigation but not in touch mode, so a touch does not give the card
        // focus.
        setFocusable(true)
        setFocusableInTouchMode(false)
    }

    fun startWobbling() {
        wobbling = true

        // Rotates between -1 and 1 degree around the view's center. With 100 ms per pass, infinite
        // repeats and reverse mode, the card swings back and forth without stopping.
        val shakeAnimation = RotateAnimation(
            -1f,
            1f,
            Animation.RELATIVE_TO_SELF,
            .5f,
            Animation.RELATIVE_TO_SELF,
            .5f,
        )
        shakeAnimation.setDuration(100)
        shakeAnimation.setRepeatCount(Animation.INFINITE)
        shakeAnimation.setRepeatMode(Animation.REVERSE)
        shakeAnimation.setFillAfter(true)

        startAnimation(shakeAnimation)
    }

    fun stopWobbling() {
        setAnimation(null)
        // Resets both flags but does not recolor, so the card keeps the moving background until
        // updateColors runs again.
        wobbling = false
        selectedForMoving = false
    }

    fun updateColors() {
        val res = resources

        val cardBg: Int
        // Background priority is the moving selection, then a scheduled recording, then a queued
        // job, then the default. A null airing falls through to the default.
        val cardBgColor = if (selectedForMoving) R.color.on_now_cell_bg_color_selected else if (airing?.isScheduledOnChannel == true) R.color.recording_background else if (airing?.isJobOnChannel == true) R.color.queued_background else R.color.on_now_cell_bg_color

        cardBg = res.getColor(cardBgColor)
        findViewById<ConstraintLayout>(ResourceIds.onNowCard).setBackgroundColor(cardBg)
        // The card background, time and badge may be absent from the inflated layout, so they are
        // null-checked. The card, logo background, image and name are assumed present.
        val background: View? = findViewById<View?>(ResourceIds.onNowCardBackground)
        if (background != null) background.setBackgroundColor(cardBg)

        val logoBg: Int = res.getColor(R.color.muted_dark_purple)
        findViewById<View>(ResourceIds.onNowLogoBackground).setBackgroundColor(logoBg)
        findViewById<ImageView>(ResourceIds.programImage).setBackgroundResource(R.drawable.guide_channel_image_bg)

        val textColor: Int
        // Text color checks the selected state first, and that state comes from focus. A focused
        // card therefore shows white text even when it is scheduled or queued.
        val textRes = if ((isSelected())) android.R.color.white else if (airing?.isScheduledOnChannel == true) R.color.recording_text else if (airing?.isJobOnChannel == true) R.color.queued_text else R.color.extra_light_purple
        textColor = res.getColor(textRes)
        val timeView: TextView? = findViewById<TextView>(ResourceIds.onNowTime)
        if (timeView != null) timeView.setTextColor(textColor)
        val badgeView: AppCompatTextView? = findViewById<AppCompatTextView>(ResourceIds.onNowBadge)
        if (badgeView != null) badgeView.setTextColor(textColor)
        findViewById<TextView>(ResourceIds.programName).setTextColor(textColor)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Selection is set from focus before recoloring, because updateColors reads isSelected to
        // pick the text color.
        setSelected(gainFocus)
        updateColors()
    }
}
