/*
 * Builds the Library settings screen as an ordered list of setting items and hands it to the base
 * list fragment. Three list options read and write labels through AppSettings. The Kids Section
 * toggle also switches the Kids tab, posts bus events and rebuilds the list. When the toggle is
 * turned on and the discovered server has no kids content, a dialog offers a one-time import.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.SettingsItemBinder.FragmentItem
import com.lanrivik.android.SettingsItemBinder.StringListOption
import com.lanrivik.android.SettingsItemBinder.ToggleOption
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper.showMessageDialog
import lib.rxbus.core.RxBus

class LibrarySettingsFragment : SettingsListFragment("Library") {

  /**
   * Items are rebuilt from scratch in a fixed order, and setItems runs before the base refresh.
   */
  override fun refreshAdapter() {
    val settings = mutableListOf<SettingsItemBinder.SettingItem>()
    settings.add(FragmentItem(LibraryOptionsFragment()))
    settings.add(kidsSection)
    settings.add(continueWatchingSetting)
    settings.add(allowDeletionSetting)
    settings.add(airingOrderSetting)
    // The advanced entry exists only while the kids section is on, so any change to that flag must
    // call this method again.
    if (AppSettings.isKidsSection) {
      settings.add(FragmentItem(AdvancedSettingsFragment()))
    }

    setItems(settings)
    super.refreshAdapter()
  }

  /**
   * Reads and writes AppSettings.isKidsSection. On every change it also enables or disables the
   * Kids tab and broadcasts the new state before rebuilding the list.
   */
  private val kidsSection = ToggleOption("Kids Section", { AppSettings.isKidsSection }, {
    AppSettings.isKidsSection = it
    AppSettings.tabEnabled("Kids", it)
    val bus = RxBus
    bus.post(KidsSectionChanged(it))
    bus.post(SideBarEntriesChanged(true))
    // Rebuilding here makes the advanced entry appear or disappear as soon as the toggle flips.
    refreshAdapter()

    // The import offer only appears when turning the section on, and only if a server is known and
    // reports no kids content. Choosing "No Thanks" leaves the section enabled.
    if (it) {
      val server = DvrDiscovery.server
      if (server != null && !server.hasKidsContent) {
        showMessageDialog(requireContext(),
            "Kids Section Enabled",
            null,
            "This lets you group kid shows and movies into their own section. Shows and movies can be set to appear in Kids, Library, or both.\n\nChannels can do a one time import to populate the Kids section to get you started. Would you like to continue?",
            positiveButtonText = "Populate Kids Section",
            negativeButtonText = "No Thanks",
            onPositive = {
              DvrDiscovery.server?.applyKidsMode()
            })
      }
    }
  })

  /**
   * The stored value is the chosen label string. The getter lambda supplies the current selection.
   */
  private val continueWatchingSetting = StringListOption(
      "Continue Watching",
      "Choose how long you would like unwatched items to appear in Continue Watching.",
      arrayOf(
          "3 Hours",
          "6 Hours",
          "12 Hours",
          "24 Hours",
          "36 Hours",
          "2 Days",
          "5 Days",
          "7 Days",
          "Forever"),
      { AppSettings.getContinueWatchingLabel() }) { newValue ->
        AppSettings.setContinueWatchingLabel(newValue)
      }

  /**
   * Unlike Continue Watching, this option and Airing Order also pass a settingKey.
   */
  private val allowDeletionSetting = StringListOption(
      "Allow Deletion",
      "Choose what is allowed to be deleted.",
      arrayOf(
          "Everything",
          "Nothing",
          "Just DVR Recordings",
          "Just Imports"),
      { AppSettings.getDeletionPolicyLabel() }, settingKey = "library.allowdeletionforsourcetype") { newValue ->
        AppSettings.setDeletionPolicyLabel(newValue)
      }

  private val airingOrderSetting = StringListOption(
      "Airing Order",
      "Choose which order you would like your airings to be displayed",
      arrayOf(
          "Newest First",
          "Oldest First"
      ),
      { AppSettings.getAiringOrderLabel() }, settingKey = "library.airingdisplayorder") { newValue ->
        AppSettings.setAiringOrderLabel(newValue)
      }
}
