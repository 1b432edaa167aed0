/*
 * Gives the label of the saved start up channel, found among the "Favorites" guide entries by id;
 * when no favorite matches, it gives "Default".
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider

object FavoriteChannelDefault {
    fun get(): String? {
        val channelFromAppSettings = GuideProvider.getFilteredEntries("Favorites").firstOrNull {
            it.channel.id == AppSettings.startupChannel
        }

        return channelFromAppSettings?.let { channel ->
            "${channel.channel.name} (${channel.channel.number})"
        } ?: run {
            "Default"
        }
    }
}
