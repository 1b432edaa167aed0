/*
 * Offers one setting, a choice among four labels for automatic picture in picture, read from and
 * written to AppSettings.player_auto_pip_label as the label string itself; refreshAdapter rebuilds
 * that one-item list, hands it to setItems, then calls the superclass refresh.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings

class PipSettingsFragment: SettingsListFragment("Picture in Picture") {
    object PipModeGetter: Function0<String> {
        override fun invoke(): String {
            return AppSettings.player_auto_pip_label
        }
    }

    object PipModeSetter: Function1<String, Unit> {
        override fun invoke(pipMode: String) {
            AppSettings.player_auto_pip_label = pipMode
        }
    }

    private val pipSetting = SettingsItemBinder.StringListOption("Automatic Picture in Picture", "Choose when picture in picture should automatically happen when exiting a video.", arrayOf("Off", "Live TV", "Recordings", "Everything"),
            PipModeGetter, null, "playback.pip.automatic", null, PipModeSetter)

    override fun refreshAdapter() {
        val options = arrayListOf<SettingsItemBinder.SettingItem>()

        options.add(pipSetting)

        this.setItems(options)

        super.refreshAdapter()
    }
}
