/*
 * View that draws filled bars across its width for the commercial breaks of a recording. The
 * recording setter asks for a redraw only when the value changes. onSizeChanged caches the view's
 * size, and onDraw uses that size to scale each break's start and end against the recording's
 * duration.
 */
package com.lanrivik.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.lanrivik.android.dvr.Recording
import com.lanrivik.app.R

class RecordingMarkersView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    var recording: Recording? = null
        set(value) {
            val old = field
            field = value
            // Setting the same recording again skips invalidate, so it causes no redraw.
            if (value != old) {
                invalidate()
            }
        }

    private val paint = Paint().apply {
        color = resources.getColor(R.color.muted_dark_purple)
        style = Paint.Style.FILL_AND_STROKE
    }

    private val bounds = Rect()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // If the recording, its commercial list or its duration is missing, nothing is drawn after
        // the base view.
        val recording = recording ?: return
        val commercials = recording.commercials ?: return
        val duration = recording.durationValue ?: return

        // Commercials are read as start/end pairs: entries 0 and 1 mark the first break, entries 2
        // and 3 the next, and so on. An odd last entry has no end and is not drawn.
        for (index in 0 until commercials.size - 1 step 2) {
            // Each position is scaled by width over duration: with a width of 600 and a duration
            // of 120, an entry of 30 maps to x = 150.
            val start = (commercials[index] * viewWidth) / duration
            val end = (commercials[index + 1] * viewWidth) / duration
            bounds.set(start.toInt(), 0, end.toInt(), viewHeight)
            canvas?.drawRect(bounds, paint)
        }
    }

    /**
     * Both stay 0 until the first size change, so any bars drawn before that have no width.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = measuredWidth
        viewHeight = measuredHeight
    }
}
