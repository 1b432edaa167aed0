/*
 * Serves as a base fragment that stores sidebar icon text, title and drawable, and exposes them
 * through the SideBarPageFragment properties. It finds the sidebar through the main activity's
 * child fragment manager. setupToolbar rewrites the title, navigation, menu and click listener on
 * each call, so whatever the previous screen left is replaced. setNoAnimation makes transitions
 * run with a zero-length animation.
 */
package com.lanrivik.android.ui

import android.view.MenuItem
import android.view.animation.Animation
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.lanrivik.android.MainActivity
import com.lanrivik.android.SideBarPageFragment
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.ToolbarHost
import com.lanrivik.app.R

open class ToolbarFragment(sidebarIcon : String? = null, sidebarTitle : String? = null, sidebarIconDrawable : Int? = null) : Fragment(), ToolbarHost, SideBarPageFragment {
    fun getSideBarFragment() = getMainActivity()?.mainFragment?.childFragmentManager?.findFragmentByTag("side_bar") as? SideBarFragment
    /**
     * Also true when no sidebar fragment is found.
     */
    fun isSideBarCollapsed() = getSideBarFragment()?.isHidden ?: true

    private var sidebarIcon : String? = sidebarIcon
    private var sidebarTitle : String? = sidebarTitle
    private var sidebarIconDrawable : Int? = sidebarIconDrawable

    private var noAnimation = false

    fun setNoAnimation(b : Boolean) {
        noAnimation = b
    }

    open fun setSidebarIcon(icon : String?) {
        sidebarIcon = icon
    }

    open fun setSidebarIconDrawable(icon : Int?) {
        sidebarIconDrawable = icon
    }

    open fun setSidebarTitle(title : String?) {
        sidebarTitle = title
    }

    override fun getMainActivity() = activity as? MainActivity

    /**
     * The interface properties are backed by these fields: number by the drawable, subtitle by the
     * icon text, and title2 by the title.
     */
    override val number get() = sidebarIconDrawable
    override val subtitle get() = sidebarIcon
    override val title2 get() = sidebarTitle

    fun setupToolbar(title: String, backButton: Boolean = false, menu: Int = -1, menuCheckedId: Int = -1, menuCheckedTitle: String? = null, menuBlacklist : List<Int> = emptyList(), menuItems: List<String>? = null, menuItemClick: ((Toolbar, MenuItem) -> Unit)? = null) {
        // Does nothing when the host has no toolbar.
        val tb = getToolbar() ?: return

        tb.findViewById<TextView>(ResourceIds.toolbarTitle).text = title

        if (backButton) {
            tb.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            tb.setNavigationOnClickListener {
                fragmentManager!!.popBackStackImmediate()
            }
        } else {
            tb.navigationIcon = null
            tb.setNavigationOnClickListener(null)
        }

        // Cleared first so menu items from the previous screen do not remain.
        tb.menu.clear()

        // When menuItems is given, the menu resource, menuCheckedId and menuBlacklist are ignored.
        if(menuItems != null) {
            menuItems.forEach {
                tb.menu.add(it)
            }
        } else {
            if (menu != -1)
                tb.inflateMenu(menu)
            if (menuCheckedId != -1)
                tb.menu.findItem(menuCheckedId)?.isChecked = true

            menuBlacklist.forEach {
                tb.menu.removeItem(it)
            }
        }

        // Applies in both branches; only the first item whose title matches is checked.
        if(menuCheckedTitle != null) {
            tb.menu.children.find { it.title == menuCheckedTitle }?.isChecked = true
        }

        // Returns true even when menuItemClick is null, so every click is consumed.
        tb.setOnMenuItemClickListener {
            menuItemClick?.invoke(tb, it)

            true
        }
    }

    // an empty animation that ends at once, so the transition is skipped
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int) = if(noAnimation) {
        object : Animation() {}.apply {
            duration = 0
        }
    } else {
        super.onCreateAnimation(transit, enter, nextAnim)
    }
}
