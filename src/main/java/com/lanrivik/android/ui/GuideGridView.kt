/*
 * Changes up and down focus moves from a guide cell so that focus lands in the next row on the
 * cell airing at the fragment's lastSeconds, keeping the same point in time rather than the same
 * screen column. Along the way it sets fragment.isCellSelected, which the row's layout manager
 * reads so it skips scrolling to the newly focused cell.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.app.R

/**
 * Moves focus up and down between rows to the visible cell airing at the fragment's current time,
 * and from the first row up to the filter.
 */
class GuideGridView(context: Context, attributeSet: AttributeSet): VerticalGridView(context, attributeSet) {
    lateinit var fragment: GuideFragment

    override fun focusSearch(focused: View?, direction: Int): View? {
        if (focused is GuideCell && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)) {
            val focusedRow = focused.row
            val focusedPosition = getChildAdapterPosition(focusedRow as View)

            if (focusedPosition == 0 && direction == View.FOCUS_UP) {
                return fragment.view?.findViewById<TextView>(R.id.guide_filter)
            }

            // A row with no adapter position falls back to the default search.
            if (focusedPosition == -1) {
                return super.focusSearch(focused, direction)
            }

            val newPosition = if (direction == View.FOCUS_UP) {
                focusedPosition - 1
            } else {
                focusedPosition + 1
            }

            val lastSeconds = fragment.lastSeconds
            return findViewHolderForAdapterPosition(newPosition)
                ?.itemView
                ?.findViewById<RecyclerView>(R.id.programs)
                ?.children
                ?.firstOrNull { child ->
                    val program = child as? GuideCell

                    // A cell matches when it is visible and either has no airing or its airing
                    // spans lastSeconds, with time inclusive and endTime exclusive: at 1000, a
                    // 900–1200 airing matches and 1200–1500 does not. If no cell matches, the
                    // whole row view takes focus. The also block runs even then, so the flag is
                    // set whenever this point is reached.
                    program != null &&
                        program.visibility == View.VISIBLE &&
                        (
                            program.airing == null ||
                                (program.airing!!.time <= lastSeconds && program.airing!!.endTime > lastSeconds)
                            )
                }.also {
                    fragment.isCellSelected = true
                } ?: findViewHolderForAdapterPosition(newPosition)?.itemView
        }

        return super.focusSearch(focused, direction)
    }
}
