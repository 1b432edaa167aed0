/*
 * Sets focus rules for the guide's outer layout: focus that enters it is sent inside, and upward
 * moves stop at the filter.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrivik.app.R

// Gives focus to the guide grid, or to the filter when the grid is empty
class GuideLinearLayout(context: Context, attributeSet: AttributeSet): LinearLayout(context, attributeSet) {
    override fun focusSearch(focused: View?, direction: Int): View? {
        // Returning null when moving up from the focused filter keeps focus there, since nothing
        // above is offered.
        if (direction == FOCUS_UP && findViewById<TextView>(R.id.guide_filter).isFocused) {
            return null
        }

        return super.focusSearch(focused, direction)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {

        // childCount counts rows that are laid out, so an empty guide sends focus to the filter;
        // true reports the focus as taken either way.
        if (findViewById<GuideGridView>(R.id.guide_grid).childCount == 0) {
            findViewById<TextView>(R.id.guide_filter).requestFocus()
        } else {
            findViewById<GuideGridView>(R.id.guide_grid).requestFocus()
        }

        return true
    }
}
