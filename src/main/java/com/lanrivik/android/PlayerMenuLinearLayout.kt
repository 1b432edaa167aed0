/*
 * Layout that changes where upward focus goes: when the menu pager holds focus, pressing up moves
 * focus to the menu tabs.
 */
package com.lanrivik.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class PlayerMenuLinearLayout(context: Context, attributeSet: AttributeSet): LinearLayout(context, attributeSet) {
    override fun focusSearch(focused: View?, direction: Int): View? {
        if (direction == FOCUS_UP) {
            val pager = findViewById<FocusableViewPager>(R.id.player_menu_pager)
            if (pager.hasFocus()) {
                return findViewById<FocusableTabLayout>(R.id.player_menu_tabs)
            }
        }
        // Any other direction, or focus outside the pager, falls through to the normal
        // LinearLayout focus search.
        return super.focusSearch(focused, direction)
    }
}
