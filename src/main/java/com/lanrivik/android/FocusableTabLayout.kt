/*
 * Makes a tab layout work with directional keys. While it holds focus, moving focus left or right
 * also selects the neighbouring tab, and a focus request goes to the selected tab's view.
 */
package com.lanrivik.android

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout

class FocusableTabLayout(context: Context, attributeSet: AttributeSet) : TabLayout(context, attributeSet) {

    override fun focusSearch(focused: View?, direction: Int): View? {
        val view = super.focusSearch(focused, direction)
        if (hasFocus() && view != null) {
            when (direction) {
                // Next tab
                View.FOCUS_RIGHT -> {
                    // On the last tab, getTabAt gets an index past the end and returns null, so
                    // nothing is selected.
                    if (selectedTabPosition < tabCount) {
                        getTabAt(selectedTabPosition + 1)?.select()
                    }
                }
                // Previous tab
                View.FOCUS_LEFT -> {
                    if (selectedTabPosition > 0) {
                        getTabAt(selectedTabPosition - 1)?.select()
                    }
                }
            }
        }
        return view
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // The first child is taken as the strip holding one view per tab, in tab order. True is
        // returned even when no view took focus.
        val slidingTabStrip = getChildAt(0) as LinearLayout
        slidingTabStrip.getChildAt(selectedTabPosition)?.requestFocus()
        return true
    }
}
