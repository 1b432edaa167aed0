/*
 * Shows three auto-play toggles whose state lives in AppSettings: each ToggleOption gets a
 * singleton Function0 that reads its flag and a Function1 that writes it, so the list reads and
 * saves AppSettings directly instead of holding a copy in the fragment. refreshAdapter rebuilds
 * the same three items in a fixed order, hands them to setItems and only then calls the superclass
 * refresh.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings

class AutoPlaySettingsFragment: SettingsListFragment("Auto Play") {
    object ContinuousPlayGetter: Function0<Boolean> {
        override fun invoke(): Boolean {
            return AppSettings.isContinuousPlayback
        }
    }

    object ContinuousPlaySetter: Function1<Boolean, Unit> {
        override fun invoke(value: Boolean) {
            AppSettings.setContinuousPlayback(value)
        }
    }

    object IncludeWatchedGetter: Function0<Boolean> {
        override fun invoke(): Boolean {
            return AppSettings.isAutoplayWatchedEpisodes
        }
    }

    object IncludeWatchedSetter: Function1<Boolean, Unit> {
        override fun invoke(include: Boolean) {
            AppSettings.setAutoplayWatchedEpisodes(include)
        }
    }

    object IncludeWatchedKidsGetter: Function0<Boolean> {
        override fun invoke(): Boolean {
            return AppSettings.isAutoplayWatchedKidsEpisodes
        }
    }

    object IncludeWatchedKidsSetter: Function1<Boolean, Unit> {
        override fun invoke(include: Boolean) {
            AppSettings.setAutoplayWatchedKidsEpisodes(include)
        }
    }

    /**
     * Built once per fragment instance and added again on each refresh; the last argument is a
     * dotted key string passed to ToggleOption, separate from the getter and setter objects that
     * do the reading and writing.
     */
    private val continuousPlaySetting = SettingsItemBinder.ToggleOption("Auto Play", ContinuousPlayGetter, ContinuousPlaySetter, "player.continuousplayback")
    private val includeWatchedSetting = SettingsItemBinder.ToggleOption("Include Watched Episodes", IncludeWatchedGetter, IncludeWatchedSetter, "playback.autoplay.includewatchedepisodes")
    private val includeWatchedKidsSetting = SettingsItemBinder.ToggleOption("Include Watched Kid Episodes", IncludeWatchedKidsGetter, IncludeWatchedKidsSetter, "playback.autoplay.includewatchedkidsepisodes")

    override fun refreshAdapter() {
        val options = arrayListOf<SettingsItemBinder.SettingItem>()

        options.add(continuousPlaySetting)
        options.add(includeWatchedSetting)
        options.add(includeWatchedKidsSetting)

        this.setItems(options)

        super.refreshAdapter()
    }
}
