/*
 * Draws a circular progress ring with the shared stroke Paint. Changing the color, the density or
 * the level invalidates the drawable so the next draw uses the new value.
 */
package com.lanrivik.android.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

/**
 * A ring drawn clockwise from the top; the level is the filled percentage (0 to 100).
 */
class RingProgressDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    /** The ring is 3dp wide, times [scale]. */
    fun setDensity(scale: Float, metrics: DisplayMetrics) {
        paint.strokeWidth = 3 * scale * metrics.density
        invalidateSelf()
    }

    /**
     * Returning true tells the framework the drawable's look changed, so it redraws.
     */
    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        // The stroke is centered on the arc's path, so insetting by half its width keeps the ring
        // inside the bounds.
        val inset = paint.strokeWidth / 2
        val rect = RectF(bounds).apply { inset(inset, inset) }
        // Starts at -90 degrees, which is the top. Level 25 sweeps 360 * 25 / 100 = 90 degrees;
        // levels outside 0 to 100 are clamped first.
        canvas.drawArc(rect, -90f, 360f * level.coerceIn(0, 100) / 100, false, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
