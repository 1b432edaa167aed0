/*
 * Builds the Playback settings list from scratch on every refreshAdapter call. The list mixes
 * entries that open sub-screens with inline options. Which rows appear depends on whether a DVR is
 * available, whether the device is a TV with picture-in-picture support, and whether the account
 * is primary. The inline options read and write AppSettings through lambdas, so each row shows the
 * stored value and writes changes straight back. Sub-screen fragments are created anew on each
 * refresh, while the option objects are made once per fragment and reused.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.SettingsItemBinder.FragmentItem
import com.lanrivik.android.SettingsItemBinder.SettingItem
import com.lanrivik.android.SettingsItemBinder.StringListOption
import com.lanrivik.android.SettingsItemBinder.ToggleOption
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.pipSupported

class PlaybackSettingsFragment : SettingsListFragment("Playback") {

    /**
     * The array order sets the choices shown. The fourth argument reads the current label, the
     * last writes the chosen label back, and the string key is passed with them.
     */
    private val commercialSkipSetting = StringListOption(
        "Commercial Skipping",
        "Choose how you would like to skip commercials.", arrayOf("Automatically", "Skip Button",  "Manually"),
        { AppSettings.commSkipLabel },
        null,
        "player.commskipstyle",
        null,
        { value -> AppSettings.commSkipLabel = value }
    )

    private val resumeSetting = StringListOption(
        "Resume Playback",
        "Choose how you would like content to resume.",
        arrayOf("Automatically", "Ask"),
        { AppSettings.resumeLabel },
        null,
        "player.resumestyle",
        null,
        { value -> AppSettings.resumeLabel = value }
    )

    private val playToTvSetting = ToggleOption(
        "Play To Your TV",
        { AppSettings.isPlayToEnabled },
        { AppSettings.isPlayToEnabled = it },
        "general.allowplayto"
    )

    /**
     * Unlike playToTvSetting, this toggle is built without a key string.
     */
    private val signalNotificationsSetting = ToggleOption(
        "Signal Notifications",
        { AppSettings.isSignalNotification },
        { AppSettings.isSignalNotification = it }
    )

    override fun refreshAdapter() {

        val items = mutableListOf<SettingItem>()

        // Streaming quality heads the list, but only when a DVR is available.
        if (isDvrAvailable) items.add(FragmentItem(StreamingQualityFragment()))
        items.add(FragmentItem(SeekDurationFragment()))
        items.add(FragmentItem(AutoPlaySettingsFragment()))
        items.add(FragmentItem(ShuffleSettingsFragment()))

        // PiP settings are only shown on TV devices that support it.
        if (ChannelsApp.isTv && pipSupported) {

            items.add(FragmentItem(PipSettingsFragment()))
        }

        // Only show live tv settings if DVR is available.
        if (isDvrAvailable) {

            items.add(commercialSkipSetting)
            items.add(resumeSetting)
        }

        // Only show Play To option for non-primary accounts.
        if (!isPrimaryAccount) {

            items.add(playToTvSetting)
        }

        items.add(signalNotificationsSetting)
        items.add(FragmentItem(VideoSettingsFragment()))

        // The new list is handed over before the base refresh runs.
        setItems(items)
        super.refreshAdapter()
    }
}
