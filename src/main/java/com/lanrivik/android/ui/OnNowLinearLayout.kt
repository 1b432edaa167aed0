/*
 * Steers focus in a layout that holds the on-now grid and a filter switch. Moving up from the grid
 * goes to the switch, and focus entering the layout goes to the grid, or to the switch while the
 * grid has no children.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.lanrivik.android.ResourceIds

class OnNowLinearLayout(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {
    override fun focusSearch(focused: View?, direction: Int): View? {
        if (focused is OnNowGrid && direction == FOCUS_UP) {
            return findViewById<MySwitchMultiButton>(ResourceIds.onNowFilterSwitch)
        }

        return super.focusSearch(focused, direction)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val onNowGrid = findViewById<View>(ResourceIds.onNowGrid) as? OnNowGrid

        // An empty grid has nothing to focus, so the switch takes focus; the method returns true
        // whether or not either request succeeded.
        if (onNowGrid != null && onNowGrid.childCount == 0) {
            findViewById<MySwitchMultiButton>(ResourceIds.onNowFilterSwitch).requestFocus()
        } else {
            findViewById<View>(ResourceIds.onNowGrid).requestFocus()
        }

        return true
    }
}
