package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.h0
import com.lanrivik.android.util.logEvent
import java.util.ArrayList

class SideBar(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {
    private val sideBarFragment
        get() = h0.a(this) as SideBarFragment

    override fun addFocusables(allViews: ArrayList<View>?, direction: Int, focusableMode: Int) {
        // While not expanded, only the selected button is offered as focusable, so focus entering
        // the sidebar lands on it.
        if (!sideBarFragment.isExpanded && sideBarFragment.selectedButton != null) {
            allViews?.let { it.add(sideBarFragment.selectedButton!!) }
        } else {
            super.addFocusables(allViews, direction, focusableMode)
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // Moving right collapses the sidebar before focus leaves it.
        if (direction == FOCUS_RIGHT) {
            sideBarFragment.collapseSidebar()
        }

        return super.focusSearch(focused, direction)
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        // Focus arriving from outside is moved to the selected button, and a collapsed sidebar
        // expands.
        if (!hasFocus()) {
            requestFocusRestore()
        }

        super.requestChildFocus(child, focused)
    }

    fun requestFocusRestore() {
        logEvent("SideBar", "requestFocusRestore")
        sideBarFragment.selectedButton?.requestFocus()

        if (sideBarFragment.isCollapsed) {
            sideBarFragment.expandSidebar()
        }
    }
}
