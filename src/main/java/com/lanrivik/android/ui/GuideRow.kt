package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.app.R

/**
 * A guide row. Keeps focus from leaving a cell to the right, or to the left while the programs are scrolling.
 */
class GuideRow(context: Context, attributeSet: AttributeSet): LinearLayout(context, attributeSet) {
    /**
     * Only a row that is attached to a parent clears its focus; a detached row ignores the call.
     */
    override fun clearFocus() {
        if (parent != null) {
            super.clearFocus()
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // Returning null keeps focus on the current cell.
        if (focused is GuideCell && direction == View.FOCUS_RIGHT) {
            return null
        }

        // Moving left is refused while this row's programs are still scrolling, so focus stays put
        // until they settle.
        if (focused is GuideCell && direction == View.FOCUS_LEFT && findViewById<RecyclerView>(R.id.programs).scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return null
        }

        return super.focusSearch(focused, direction)
    }
}
