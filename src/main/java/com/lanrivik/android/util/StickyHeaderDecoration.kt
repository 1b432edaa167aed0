package com.lanrivik.android.util

import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap

/**
 * Draws one header over the list, pushed up by the next header when the two meet. Header views are
 * cached per layout resource.
 */
class StickyHeaderDecoration(private val listener: HeaderListener) : RecyclerView.ItemDecoration() {
    private var headerHeight = 0
    private val headerCache = WeakHashMap<Int, View>()

    /**
     *  Height: measure height from top to bottom the default way
     *  Width: compute width as `RecyclerView` width - left &amp; right padding
     */
    private fun measureAndLayoutHeader(parent: ViewGroup, header: View) {
        header.measure(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
                .let { ViewGroup.getChildMeasureSpec(it, parent.paddingLeft + parent.paddingRight, header.layoutParams.width) },
            View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
                .let { ViewGroup.getChildMeasureSpec(it, parent.paddingTop + parent.paddingBottom, header.layoutParams.height) }
        )
        // Layout at the origin makes header.bottom equal its measured height, which is the y
        // probed for the next header.
        headerHeight = header.measuredHeight
        header.layout(0, 0, header.measuredWidth, headerHeight)
    }

    /**
     *  The position to look at to see if the header is pushing the current header
     */
    private fun findHeaderAt(parent: RecyclerView, y: Int): View? {
        // Top is inclusive and bottom exclusive: with one child spanning 0 to 100, y = 100 matches
        // the child starting at 100. Null when no child covers y.
        return (0 until parent.childCount).map { parent.getChildAt(it) }
            .firstOrNull { child -> (child.bottom > y) && (child.top <= y) }
    }

    private fun getHeaderView(position: Int, parent: RecyclerView): View {
        val type = listener.getHeaderId(position)
        val layout = listener.getHeaderLayout(type)

        // Headers sharing a layout share one view, so it is rebound on every draw, cache hit or
        // not.
        val header = headerCache[layout] ?: run {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(layout, parent, false).also { header ->
                headerCache[layout] = header
            }
        }

        listener.bindHeader(header, type)
        return header
    }

    private fun drawHeader(canvas: Canvas, header: View, parent: RecyclerView) {
        canvas.save()
        canvas.translate(parent.paddingLeft.toFloat(), 0f)
        header.draw(canvas)
        canvas.restore()
    }

    private fun drawPushedHeader(canvas: Canvas, header: View, nextHeader: View, parent: RecyclerView) {
        canvas.save()
        // Example: next header top 30, header height 48 draws at y = -18, sliding the current
        // header up and out.
        canvas.translate(
            parent.paddingLeft.toFloat(),
            (nextHeader.top - header.height).toFloat()
        )
        header.draw(canvas)
        canvas.restore()
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        // Find first child that is at least partially visible.
        val foundChild = parent.children.firstOrNull { child ->
            Rect().apply { child.getGlobalVisibleRect(this) }.bottom > 0
        }

        if (foundChild == null) return

        // Find the first child's position.
        val position = parent.getChildAdapterPosition(foundChild)
        // A position of -1 leaves nothing to look up, so no header is drawn.
        if (position == -1) return

        // Find a view for the item.
        val header = getHeaderView(position, parent)

        // Measure and layout the header.
        measureAndLayoutHeader(parent, header)

        // If this is not a header position, just draw the header as normal.
        val nextHeader = findHeaderAt(parent, header.bottom)
        // Push only when the child under the sticky header's bottom edge is itself a header.
        // Otherwise the header stays at the top.
        if (nextHeader == null || !listener.isHeaderPosition(parent.getChildAdapterPosition(nextHeader))) {
            drawHeader(canvas, header, parent)
            return
        }

        // Otherwise we draw the pushed header.
        drawPushedHeader(canvas, header, nextHeader, parent)
    }

    interface HeaderListener {
        fun bindHeader(view: View, headerId: Int)
        fun getHeaderId(position: Int): Int
        fun getHeaderLayout(headerId: Int): Int
        fun isHeaderPosition(position: Int): Boolean
    }

}
