/*
 * Settings screen titled "Shuffle" with two toggles that read and write AppSettings through getter
 * and setter lambdas. Each refresh rebuilds the item list before the base class redraws.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings

class ShuffleSettingsFragment: SettingsListFragment("Shuffle") {
    override fun refreshAdapter() {
        // Both items are fixed instances, so each refresh rebuilds only the list, and each toggle
        // rereads its current value through its getter lambda.
        setItems(mutableListOf<SettingsItemBinder.SettingItem>().apply {
            add(includeWatchedEpisodesItem)
            add(includeWatchedKidsEpisodesItem)
        })

        super.refreshAdapter()
    }

    private val includeWatchedEpisodesItem = SettingsItemBinder.ToggleOption(
            "Include Watched Episodes",
            { AppSettings.isShuffleWatchedEpisodes },
            { AppSettings.isShuffleWatchedEpisodes = it },
            "playback.shuffle.includewatchedepisodes"
    )

    private val includeWatchedKidsEpisodesItem = SettingsItemBinder.ToggleOption(
            "Include Watched Kid Episodes",
            { AppSettings.isShuffleWatchedKidsEpisodes },
            { AppSettings.isShuffleWatchedKidsEpisodes = it },
            "playback.shuffle.includewatchedkidsepisodes"
    )
}
