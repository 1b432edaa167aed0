package com.lanrivik.android.ui

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider

class StartUpSettings : SettingsListFragment("Start Up") {
    /**
     * Default stands for no chosen channel; typing it as ChannelState<Nothing> lets the one object
     * fit any ChannelState<A>.
     */
    sealed class ChannelState<out A> {
        data class Data<out A>(val data: A) : ChannelState<A>()
        object Default : ChannelState<Nothing>()
    }

    /**
     * Built once when the fragment is created, so sections enabled or a DVR connected later appear
     * only in a new instance.
     */
    private val options = mutableListOf(
        "Default",
        "Live TV",
    ).apply {
        if (ChannelsApp.isTv()) {
            // On TV only the sections that are enabled can be chosen
            listOf(
                "On Now",
                "Guide",
                "Up Next",
                "Recordings",
                "TV Shows",
                "Movies",
                "Library",
                "Schedule"
            ).filter { AppSettings.isSectionEnabled(it) }.forEach { add(it) }
        } else {
            add("On Now")
            add("Guide")
            if (DvrDiscovery.isConnected()) {
                add("Library")
            }
        }
    }

    private val startUpSectionSetting = SettingsItemBinder.StringListOption(
        title = "Start Up Section",
        description = "Choose which section should automatically show when launching Channels.",
        options = options.toTypedArray(),
        storageKey = "general.startupsection.section",
        getter = StartSectionGetter::get,
        saveFn = { selection ->
            AppSettings.startupSection = selection

            // A start up channel only applies to the Live TV section
            if (selection != "Live TV") {
                // Stores the same "Default" value ChannelSetter writes for ChannelState.Default,
                // so no channel stays saved for other sections.
                AppSettings.startupChannel = "Default"
            }
            refreshAdapter()
        }
    )

    /**
     * Built once: Default first, then the favorites as they were when the fragment was created.
     */
    private val startUpChannelSetting = SettingsItemBinder.ListOption(
        title = "Start Up Channel",
        description = "Choose which favorite channel should automatically start when launching Channels.",
        options = listOf(
            listOf(ChannelState.Default),
            GuideProvider.getFilteredEntries("Favorites").map { ChannelState.Data(it.channel) },
        ).flatten(),
        optionToStringFn = ChannelLabel::channelLabel,
        storageKey = "general.startupsection.channel",
        getter = FavoriteChannelDefault::get,
        enabledFn = LiveTvEnabled::isLiveTvSection,
        saveFn = ChannelSetter::saveChannelSelection
    )

    private val launchTypeSetting = SettingsItemBinder.StringListOption(
        title = "Set Section on",
        description = "Choose when Channels should automatically show the Start Up Section.",
        options = arrayOf("App Launch", "App Launch & Resume"),
        storageKey = "general.startupsection.launchtype",
        getter = LaunchTypeGetter::get,
        enabledFn = LaunchTypeEnabled::isLaunchTypeEnabled,
        saveFn = LaunchTypeSetter::saveLaunchType
    )

    override fun refreshAdapter() {
        // Items are rebuilt before the base refresh so each row's enabledFn sees the section just
        // saved.
        setItems(
            mutableListOf(
                startUpSectionSetting,
                startUpChannelSetting,
                launchTypeSetting,
            )
        )
        super.refreshAdapter()
    }
}
