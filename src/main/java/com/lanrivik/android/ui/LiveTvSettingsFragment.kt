/*
 * Shows the Live TV settings as a list of setting items that read and write AppSettings through
 * getter and setter lambdas, each tagged with a settingKey string. Every item is built once in
 * init. Each time refreshAdapter runs, it picks which of those items appear and in what order,
 * then passes the list to setItems before running the base refresh.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.isFireTv

class LiveTvSettingsFragment : SettingsListFragment("Live TV") {
    /**
     * These vals are assigned in init rather than where they are declared, so Kotlin requires
     * every one of them to be set there before construction finishes.
     */
    private val quickGuideFilter: SettingsItemBinder.StringListOption
    private val channelSurfingFilter: SettingsItemBinder.StringListOption
    private val onNowCollections: SettingsItemBinder.ToggleOption
    private val guideCollections: SettingsItemBinder.ToggleOption
    private val favoritesCollection: SettingsItemBinder.ToggleOption
    private val allChannelsCollection: SettingsItemBinder.ToggleOption
    private val hdChannelsCollection: SettingsItemBinder.ToggleOption

    // Built but not added to the list shown by refreshAdapter.
    private val kioskMode: SettingsItemBinder.ToggleOption

    /**
     * Builds a new list on each call from the same item instances, so only the membership and
     * order change between refreshes, and list order is display order.
     */
    override fun refreshAdapter() {
        val items = mutableListOf<SettingsItemBinder.SettingItem>(quickGuideFilter)
        // The channel-surfing picker is offered only on Fire TV, where it follows the Quick Guide
        // picker. requireContext throws if the fragment has no context when this runs.
        if (requireContext().isFireTv()) {
            items.add(channelSurfingFilter)
        }
        items.add(onNowCollections)
        items.add(guideCollections)
        items.add(favoritesCollection)
        items.add(allChannelsCollection)
        items.add(hdChannelsCollection)
        // The new list is handed over before the base refresh is called, the same order the remote
        // shortcuts screen uses.
        setItems(items)

        super.refreshAdapter()
    }

    init {
        // GuideProvider.collectionNames is read once, when the fragment is constructed.
        // Both filter pickers offer the same choices.
        quickGuideFilter = SettingsItemBinder.StringListOption(
                "Quick Guide",
                "Choose which set of channels will show in the Quick Guide.",
                GuideProvider.getCollectionNames(), { AppSettings.quickGuideFilterLabel },
                settingKey = "general.quickguidefilter",
                onChange = { AppSettings.quickGuideFilterLabel = it }
        )
        // Unlike the Quick Guide picker, this one reads and writes its label through explicit get
        // and set methods instead of a property.
        channelSurfingFilter = SettingsItemBinder.StringListOption(
                "Channel Surfing",
                "Choose which set of channels will be used when changing channels with the remote.",
                GuideProvider.getCollectionNames(), { AppSettings.getChannelSurfFilterLabel() },
                settingKey = "general.channelsurfingfilter",
                onChange = { AppSettings.setChannelSurfFilterLabel(it) }
        )
        // Toggle arguments are title, current-value getter, setter and setting key, with no
        // description text, unlike the list pickers.
        onNowCollections = SettingsItemBinder.ToggleOption(
               "On Now Channel Collections",
                { AppSettings.isShowOnNowFilter }, { AppSettings.isShowOnNowFilter = it },
                "general.showonnowfilters"
        )
        guideCollections = SettingsItemBinder.ToggleOption(
                "Guide Channel Collections",
                { AppSettings.isShowGuideFilters }, { AppSettings.isShowGuideFilters = it },
                "general.showguidefilters"
        )
        favoritesCollection = SettingsItemBinder.ToggleOption(
                "Favorites Collection",
                { AppSettings.isShowFavoritesFilter }, { AppSettings.isShowFavoritesFilter = it },
                "general.showfavoritesfilter"
        )
        allChannelsCollection = SettingsItemBinder.ToggleOption(
                "All Channels Collection",
                { AppSettings.isShowAllChannelsFilter }, { AppSettings.isShowAllChannelsFilter = it },
                "general.showallchannelsfilter"
        )
        hdChannelsCollection = SettingsItemBinder.ToggleOption(
                "HD Channels Collection",
                { AppSettings.isShowHdFilter }, { AppSettings.isShowHdFilter = it },
                "general.showhdchannelsfilter"
        )

        // Writes through setKioskMode rather than assigning the property that the getter reads.
        kioskMode = SettingsItemBinder.ToggleOption(
                "Kiosk Mode",
                { AppSettings.isKioskMode }, { AppSettings.setKioskMode(it) },
                "general.kioskmodeenabled"
        )
    }
}
