/*
 * Shows a settings list of four on/off switches for library browsing, each backed by a flag in
 * AppSettings. Each ToggleOption pairs a label with a getter and a setter passed as function
 * references, so the row reads and writes the setting directly. refreshAdapter rebuilds the list
 * in a fixed order and hands it to the base list. Only the main Enhanced Library switch also posts
 * a sidebar change on the bus.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings
import lib.rxbus.core.RxBus

class LibraryOptionsFragment : SettingsListFragment("Enhanced Library") {
    // Options
    private val enhancedLibraryItem = SettingsItemBinder.ToggleOption("Enhanced Library", ::isEnhancedLibraryEnabled, ::setEnhancedLibraryEnabled)
    private val genreItem = SettingsItemBinder.ToggleOption("Browse by Genre", ::isGenresEnabled, ::setGenreEnabled)
    private val decadeItem = SettingsItemBinder.ToggleOption("Browse by Decade", ::isDecadeEnabled, ::setDecadeEnabled)
    private val folderItem = SettingsItemBinder.ToggleOption("Browse by Folder", ::isFoldersEnabled, ::setFolderEnabled)

    /**
     * Items go to setItems in display order before the base refreshAdapter runs.
     */
    override fun refreshAdapter() {
        val options = ArrayList<SettingsItemBinder.SettingItem>()
        options.add(enhancedLibraryItem)
        options.add(genreItem)
        options.add(decadeItem)
        options.add(folderItem)
        setItems(options)
        super.refreshAdapter()
    }

    private fun isEnhancedLibraryEnabled() = AppSettings.isEnhancedLibrary
    private fun setEnhancedLibraryEnabled(value: Boolean) {
        AppSettings.isEnhancedLibrary = value
        // The sidebar entries depend on this setting
        RxBus.post(SideBarEntriesChanged(true))
    }

    private fun isGenresEnabled() = AppSettings.isEnhancedGenre
    /**
     * Unlike the main switch, the genre, decade and folder setters only store the flag and post no
     * bus event.
     */
    private fun setGenreEnabled(value: Boolean) {
        AppSettings.isEnhancedGenre = value
    }

    private fun isDecadeEnabled() = AppSettings.isEnhancedDecade
    private fun setDecadeEnabled(value: Boolean) {
        AppSettings.isEnhancedDecade = value
    }

    private fun isFoldersEnabled() = AppSettings.isEnhancedFolder
    private fun setFolderEnabled(value: Boolean) {
        AppSettings.isEnhancedFolder = value
    }
}
