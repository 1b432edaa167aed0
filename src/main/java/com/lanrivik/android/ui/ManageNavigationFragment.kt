/*
 * Builds the toggle rows that let the user show or hide each navigation tab; the Guide and On Now
 * rows always appear, and the DVR and Kids rows appear only when those are available or enabled.
 */
package com.lanrivik.android.ui

import lib.rxbus.core.Bus
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings
import java.util.Locale

class ManageNavigationFragment : SettingsListFragment("Manage Navigation") {
    override fun refreshAdapter() {
        val fixedItems = mutableListOf("On Now", "Guide")
        if (isDvrAvailable) {
            fixedItems += listOf("Up Next", "Recordings", "TV Shows", "Movies", "Library", "Schedule", "Search")
            if (AppSettings.isKidsSection) {
                // Index 6 lands after On Now, Guide, Up Next, Recordings, TV Shows and Movies, so
                // Kids goes just before Library.
                fixedItems.add(6, "Kids")
            }
        }
        val entries = fixedItems.map {
            val getter = { AppSettings.tabEnabled(it) }
            val setter = { value: Boolean ->
                AppSettings.tabEnabled(it, value)
                Bus.send(SideBarEntriesChanged(true))
            }
            // The key is built from the tab name; for example, "TV Shows" gives
            // "library.showtvshowstab".
            SettingsItemBinder.ToggleOption(it, getter, setter, "library.show${it.lowercase(Locale.getDefault()).replace(" ", "")}tab")
        }
        setItems(entries)
        super.refreshAdapter()
    }
}
