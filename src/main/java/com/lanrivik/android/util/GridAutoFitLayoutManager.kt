/*
 * Picks the grid's span count by dividing available space in dp by a per-device column width,
 * first from the screen width at construction and again from the RecyclerView's own size whenever
 * its width changes.
 */
package com.lanrivik.android.util

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import org.jetbrains.anko.px2dip
import kotlin.math.roundToInt

/**
 * [GridLayoutManager] that sets span count based on column width and RecyclerView width
 */
class GridAutoFitLayoutManager(
        private val appContext: Context,
        columnWidth: Int = when { // Column width in dp
            /**
             * Default column widths in dp differ for TV, large tablet, tablet and phone.
             */
            ChannelsApp.isTv -> 180
            ChannelsApp.isLargeTablet -> 220
            ChannelsApp.isTablet -> 165
            else -> 135
        }
) : GridLayoutManager(appContext, 1) {
    // Starts at 0 so the first positive width passed to setColumnWidth is always accepted.
    private var columnWidth: Int = 0
    private var lastWidth: Int = 0
    private var columnsDirty = true
    private var layoutDirty = true

    init {
        setColumnWidth(columnWidth)

        val width = appContext.px2dip(appContext.resources.displayMetrics.widthPixels)

        // At least one column; e.g. 360 dp wide with 135 dp columns gives 2.67, rounded to 3.
        this.spanCount = Math.max(1, (width / columnWidth).roundToInt())
    }

    /**
     * Set column width in DIPs
     */
    private fun setColumnWidth(newColumnWidth: Int) {
        // Zero, negative or unchanged widths are ignored and leave the flags as they are.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth
            columnsDirty = true
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        val width = width
        val height = height
        // A width change forces a recompute even when the column width is unchanged.
        if (width != lastWidth) {
            layoutDirty = true
            lastWidth = width
        }
        // && binds tighter than ||, so layoutDirty alone triggers a recompute even when the size
        // is still zero; max(1) then keeps the count at one or more.
        if (columnsDirty && columnWidth > 0 && width > 0 && height > 0 || layoutDirty) {
            val orientation = orientation
            val totalSpace: Int
            // Vertical grids split the width without horizontal padding; horizontal grids split
            // the height without vertical padding.
            if (orientation == RecyclerView.VERTICAL) {
                totalSpace = width - paddingRight - paddingLeft
            } else {
                totalSpace = height - paddingTop - paddingBottom
            }
            this.spanCount = Math.max(1, (appContext.px2dip(totalSpace) / columnWidth).roundToInt())
            // Clearing both flags keeps the span count until the width or column width changes
            // again.
            columnsDirty = false
            layoutDirty = false
        }
        super.onLayoutChildren(recycler, state)
    }
}
