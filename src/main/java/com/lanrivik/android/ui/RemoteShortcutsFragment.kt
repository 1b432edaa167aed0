/*
 * Builds the Remote Shortcuts screen, where each of four colored remote buttons, tied to keys F1
 * to F4, is mapped to one label from a shared list of actions. That list is rebuilt on every
 * refresh. It always starts with "Live TV", then takes the sidebar entries' title2 values, then
 * adds the toggle actions. On devices other than Fire TV, a header and an action row are added
 * that open system Settings so the button-detector accessibility service can be enabled.
 */
package com.lanrivik.android.ui

import android.content.Intent
import android.os.Build
import com.lanrivik.android.RemoteButtonAccessibilityService
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.isFireTv

class RemoteShortcutsFragment : SettingsListFragment("Remote Shortcuts") {

    override fun refreshAdapter() {
        // If there is no sidebar fragment or entry list, the result is empty and only the fixed
        // choices remain. Null titles are dropped, so sidebar titles [Guide, null, Movies] give
        // Live TV, Guide, Movies, then the toggles.
        val entries = getSideBarFragment()?.getEntriesList()?.mapNotNull { it.fragment.title2 } ?: emptyList()
        var items = arrayOf("Live TV", *entries.toTypedArray())
        // Picture in picture is offered only on API 24 (N) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            items += "Toggle Picture in Picture"
        }
        // Closed captions is always the last choice, after the optional picture-in-picture entry.
        items += "Toggle Closed Captions"

        // All four pickers share one items array. On screen the order is Red, Green, Yellow, Blue,
        // which maps to F2, F3, F4, F1, so Blue's key is F1 even though it is listed last.
        val list = mutableListOf<SettingsItemBinder.SettingItem>(
                SettingsItemBinder.StringListOption("Red Button",
                        "Control what happens when you click the Red remote button or F2 key.",
                        items, { AppSettings.getRemoteShortcutF2() }, settingKey = "remote.shortcut.f2",
                        onChange = { AppSettings.setRemoteShortcutF2(it) }),
                SettingsItemBinder.StringListOption("Green Button",
                        "Control what happens when you click the Green remote button or F3 key.",
                        items, { AppSettings.getRemoteShortcutF3() }, settingKey = "remote.shortcut.f3",
                        onChange = { AppSettings.setRemoteShortcutF3(it) }),
                SettingsItemBinder.StringListOption("Yellow Button",
                        "Control what happens when you click the Yellow remote button or F4 key.",
                        items, { AppSettings.getRemoteShortcutF4() }, settingKey = "remote.shortcut.f4",
                        onChange = { AppSettings.setRemoteShortcutF4(it) }),
                SettingsItemBinder.StringListOption("Blue Button",
                        "Control what happens when you click the Blue remote button or F1 key.",
                        items, { AppSettings.getRemoteShortcutF1() }, settingKey = "remote.shortcut.f1",
                        onChange = { AppSettings.setRemoteShortcutF1(it) })
        )

        // When there is no context, the whole Android TV section is skipped. The requireContext
        // call inside the click lambda runs later, at click time.
        context?.let {
            if (!it.isFireTv()) {
                list.add(SettingsItemBinder.Header("Android TV Settings"))
                // The On/Off text is taken from the service state when the list is built, and it
                // changes only when refreshAdapter runs again.
                list.add(SettingsItemBinder.Action("Channels Button Detector", false, if (RemoteButtonAccessibilityService.isConnected()) "On" else "Off", {
                    DialogHelper.showSingleChoiceDialog(requireContext(), "Channels Button Detector", "Channels can launch automatically when a remote shortcut is pressed if you enable the Channels Button Detector under Settings > Device Preferences > Accessibility > Services",
                            options = arrayOf("Open Settings", "Cancel"), onChosen = { which, _ ->
                        if (which == 0) {
                            // Choice index 0 is "Open Settings" and opens the top-level system
                            // Settings screen; choosing "Cancel" does nothing.
                            startActivity(Intent(android.provider.Settings.ACTION_SETTINGS).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                        }
                    })
                }))
            }
        }

        setItems(list)

        super.refreshAdapter()
    }
}
