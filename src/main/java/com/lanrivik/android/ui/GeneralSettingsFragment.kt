/*
 * Builds the General settings list each time the adapter is refreshed: primary accounts get
 * navigation and remote-shortcut pages at the top, and every account gets start-up, live TV and a
 * Kids Only Mode toggle. The toggle saves the setting, announces the change on the bus and
 * explains the mode in a dialog.
 */
package com.lanrivik.android.ui

import lib.rxbus.core.Bus
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper

class GeneralSettingsFragment : SettingsListFragment("General") {

    override fun refreshAdapter() {
        val items = mutableListOf<SettingsItemBinder.SettingItem>()

        // Both entries go in at index 0, so when DVR is available ManageNavigationFragment ends up
        // first and RemoteShortcutsFragment second.
        if (isPrimaryAccount) {
            items.add(0, SettingsItemBinder.FragmentItem(RemoteShortcutsFragment()))
            if (isDvrAvailable)
                items.add(0, SettingsItemBinder.FragmentItem(ManageNavigationFragment()))
        }


        items += SettingsItemBinder.FragmentItem(StartUpSettings())

        items += SettingsItemBinder.FragmentItem(LiveTvSettingsFragment())

        items.add(kidsOnlyModeSetting)

        setItems(items)

        super.refreshAdapter()
    }

    private val kidsOnlyModeSetting
            = SettingsItemBinder.ToggleOption("Kids Only Mode", { AppSettings.isKidsOnlyMode }, {
        AppSettings.isKidsOnlyMode = it
        Bus.send(KidsOnlyModeChanged(it))

        if (it) {
            val message = if (isDvrAvailable) {
                "Kids Only Mode ensures only content from the Kids Section is available."
            } else {
                "Kids Only Mode ensures only kids channels are available."
            }

            DialogHelper.showMessageDialog(this@GeneralSettingsFragment.requireContext(), "Kids Only Mode Enabled", message = message)
        }
    }, "general.kidsonlymodeenabled")

}
