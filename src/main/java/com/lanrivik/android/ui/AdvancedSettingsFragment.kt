/*
 * Builds the Advanced settings list. The list holds a single action, shown only when the kids
 * section setting is on. Tapping the action opens a confirmation dialog first, and only its
 * positive button tells the discovered DVR server to apply kids mode.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper

class AdvancedSettingsFragment : SettingsListFragment("Advanced") {
    /**
     * Built once per fragment and reused on every refresh. If no server has been discovered, the
     * safe call makes the confirm button do nothing.
     */
    private val repopulateKidsItem = SettingsItemBinder.Action(
        "Repopulate Kids Section",
        onChange = {
            DialogHelper.showMessageDialog(
                requireContext(),
                "Repopulate Kids Section",
                null,
                message = "This will repopulate the Kids Section in Channels.\n\nThis will adjust any changes you have made to the visibility for shows and movies that Channels presumes is for kids. There is no way to reverse this change.",
                positiveButtonText = "Repopulate Kids Section",
                negativeButtonText = "Cancel",
                onPositive = {
                    DvrDiscovery.server?.applyKidsMode()
                },
            )
        },
    )

    override fun refreshAdapter() {
        val items = ArrayList<SettingsItemBinder.SettingItem>()

        if (AppSettings.isKidsSection) {
            items.add(repopulateKidsItem)
        }

        // The list is replaced before the base refresh runs, so the screen shows an empty list
        // when the kids section is off.
        setItems(items)
        super.refreshAdapter()
    }
}
