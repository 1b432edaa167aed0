/*
 * On TV only, every resume passes title2 to the settings fragment tagged "sidebar_entry-settings",
 * when that fragment is a SettingsFragment, and then requests focus for this fragment's view.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.ChannelsApp

open class SidebarEntryFragment(sidebarTitle: String? = null, sidebarIcon: String? = null) : ToolbarFragment(sidebarIcon, sidebarTitle) {
    override fun onResume() {
        super.onResume()

        if (ChannelsApp.isTv) {
            // pass the title on to the settings entry, if present
            val f = parentFragmentManager.findFragmentByTag("sidebar_entry-settings")
            if(f is SettingsFragment) {
                f.setSubtitle(title2 ?: return)
            }
            view?.requestFocus()
        }
    }
}
