/*
 * A LinearLayout that sends focus to its default frame when focus enters it moving down with no
 * source rectangle, instead of running the usual child search.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.lanrivik.android.ResourceIds

class MoreGridLinearLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    val TAG = "MoreGridLinearLayout"

    // when focus moves down into this layout with nothing focused before, focus the default frame
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (direction != View.FOCUS_DOWN || previouslyFocusedRect != null) return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        findViewById<FrameLayout>(ResourceIds.defaultFocusFrame)?.requestFocus()
        // Returns true even if the frame is absent or declines focus.
        return true
    }
}
