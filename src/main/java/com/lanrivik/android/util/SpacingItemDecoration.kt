/*
 * Adds a gap before every RecyclerView item except the first: a top offset in vertical lists and a
 * left offset otherwise. The spacing passes through the dp extension on each call. Orientation
 * lookup throws unless the layout manager is a LinearLayoutManager.
 */
package com.lanrivik.android.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class SpacingItemDecoration(private val spacing: Int): RecyclerView.ItemDecoration() {
    private val RecyclerView.orientation: Int
        get() {
            return layoutManager.let {
                if (it is LinearLayoutManager) it
                else null
            }
                ?.orientation
                ?: throw IllegalStateException("SpacingItemDecoration can only be used with a LinearLayoutManager.")

        }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val spacing = this.spacing.dp
        // Position 0, NO_POSITION (-1) and non-positive spacing get no offset, so the orientation
        // check is never reached in those cases.
        if (spacing <= 0 || parent.getChildAdapterPosition(view) < 1) {
            return
        }

        when (parent.orientation) {
            RecyclerView.VERTICAL -> outRect.top = spacing
            else -> outRect.left = spacing
        }
    }
}
