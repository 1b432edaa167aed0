/*
 * Ties focus in a side bar layout to the expanded state of its SideBarFragment. While the bar is
 * collapsed it offers only the selected button as focusable. Focus arriving from outside restores
 * that button and expands the bar, and a move to the right collapses the bar before the normal
 * search runs.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.lanrivik.android.util.log
import java.util.ArrayList

class SideBar(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {
    /**
     * Looked up on each access; FragmentManager.findFragment throws if this view is not inside a
     * fragment's view.
     */
    private val sideBarFragment
        get() = FragmentManager.findFragment<SideBarFragment>(this)

    override fun addFocusables(allViews: ArrayList<View>?, direction: Int, focusableMode: Int) {
        // With the selected button as the only target, focus entering the collapsed bar lands on
        // it.
        if (!sideBarFragment.isExpanded() && sideBarFragment.getSelectedButton() != null) {
            allViews?.let { it.add(sideBarFragment.getSelectedButton()!!) }
        } else {
            super.addFocusables(allViews, direction, focusableMode)
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        if (direction == FOCUS_RIGHT) {
            sideBarFragment.collapseSidebar()
        }

        return super.focusSearch(focused, direction)
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        // Runs only when focus comes from outside the side bar; focus moves within the bar skip
        // the restore.
        if (!hasFocus()) {
            requestFocusRestore()
        }

        super.requestChildFocus(child, focused)
    }

    fun requestFocusRestore() {
        log("SideBar", "requestFocusRestore")
        sideBarFragment.getSelectedButton()?.requestFocus()

        if (!sideBarFragment.isExpanded()) {
            sideBarFragment.expandSidebar()
        }
    }
}
