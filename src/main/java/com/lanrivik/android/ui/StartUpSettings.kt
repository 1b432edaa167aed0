/*
 * Builds the Start Up settings list: which section opens on launch, which favorite channel starts,
 * and whether the section is also shown on resume. Choosing a section stores it and clears the
 * channel unless it is "Live TV". It then calls refreshAdapter, which sets the same three items
 * again so their values are read afresh. The channel and launch type items take overrideEnabled
 * checks that read the saved section.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider

class StartUpSettings : SettingsListFragment("Start Up") {
    /**
     * Default stands for no chosen channel; typing it as Either<Nothing> lets the one object
     * fit any Either<A>.
     */
    sealed class Either<out A> {
        data class Channel<out A>(val value: A) : Either<A>()
        object Default : Either<Nothing>()
    }

    /**
     * Built once when the fragment is created, so tabs enabled or a DVR connected later only
     * appear in a new instance.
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
            ).filter { AppSettings.tabEnabled(it) }.forEach { add(it) }
        } else {
            // Off TV the list is fixed, except Library, which needs a DVR connection at creation
            // time.
            add("On Now")
            add("Guide")
            if (DvrDiscovery.isConnected) {
                add("Library")
            }
        }
    }

    private val startUpSectionSetting = SettingsItemBinder.StringListOption(
        title = "Start Up Section",
        subtitle = "Choose which section should automatically show when launching Channels.",
        options = options.toTypedArray(),
        settingKey = "general.startupsection.section",
        valueText = StartSectionGetter::get,
        onChange = { selection ->
            AppSettings.startupSection = selection

            // A start up channel only applies to the Live TV section
            if (selection != "Live TV") {
                // Stores the same "Default" value ChannelSetter writes for Either.Default,
                // so no channel stays saved for other sections.
                AppSettings.startupChannel = "Default"
            }
            refreshAdapter()
        }
    )

    /**
     * Options are Default followed by each favorite channel as captured at creation; ChannelLabel
     * turns each into its label and ChannelSetter saves the chosen one.
     */
    private val startUpChannelSetting = SettingsItemBinder.ListOption(
        title = "Start Up Channel",
        subtitle = "Choose which favorite channel should automatically start when launching Channels.",
        options = listOf(
            listOf(Either.Default),
            GuideProvider.getFilteredEntries("Favorites").map { Either.Channel(it.channel) },
        ).flatten(),
        nameMapping = ChannelLabel::channelLabel,
        settingKey = "general.startupsection.channel",
        valueText = FavoriteChannelDefault::get,
        overrideEnabled = LiveTvEnabled::isLiveTvSection,
        onChange = ChannelSetter::saveChannelSelection
    )

    /**
     * Launch type is stored as the option text itself, "App Launch" or "App Launch & Resume".
     */
    private val launchTypeSetting = SettingsItemBinder.StringListOption(
        title = "Set Section on",
        subtitle = "Choose when Channels should automatically show the Start Up Section.",
        options = arrayOf("App Launch", "App Launch & Resume"),
        settingKey = "general.startupsection.launchtype",
        valueText = LaunchTypeGetter::get,
        overrideEnabled = LaunchTypeEnabled::isLaunchTypeEnabled,
        onChange = LaunchTypeSetter::saveLaunchType
    )

    /**
     * Also called by the section's onChange, so each section change sets the items again before
     * the base class refreshes.
     */
    override fun refreshAdapter() {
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
