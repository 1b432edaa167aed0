/*
 * Draws numNotches filled vertical bars spaced evenly across the view: onSizeChanged caches the
 * size, onDraw splits the cached width into numNotches + 1 gaps, and a changed count triggers a
 * redraw.
 */
package com.lanrivik.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.lanrivik.app.R
import org.jetbrains.anko.dip

// Custom view, draws evenly spaced vertical notches across its width
class NotchesView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private val paint: Paint = Paint()
    private val notchRect = Rect()
    private val notchWidth: Int = context.dip(3)

    var numNotches: Int = 3
    set(value) {
        val oldValue = field
        field = value
        if (value != oldValue) {
            invalidate()
        }
    }

    init {
        paint.apply {
            color = resources.getColor(R.color.deep_dark_purple)
            style = Paint.Style.FILL_AND_STROKE
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (numNotches <= 0) {
            return
        }

        // Width 400 with 3 notches gives delta 100, so centers fall at 100, 200 and 300; integer
        // division drops any remainder.
        val delta = viewWidth / (numNotches + 1)

        for (i in 1..numNotches) {
            val center = i * delta
            // Shifting left by half the pixel width centers each bar on its point.
            val start = center - notchWidth/2

            notchRect.set(start, 0, start + notchWidth, viewHeight)
            canvas?.drawRect(notchRect, paint)

        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(width, height, oldW, oldH)
        // Until this first runs, both cached values stay 0, so nothing visible is drawn.
        viewWidth = measuredWidth
        viewHeight = measuredHeight
    }
}
