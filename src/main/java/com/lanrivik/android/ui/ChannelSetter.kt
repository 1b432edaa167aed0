package com.lanrivik.android.ui

import com.lanrivik.android.dvr.GuideChannel
import com.lanrivik.android.util.AppSettings

object ChannelSetter {
    fun saveChannelSelection(state: StartUpSettings.ChannelState<GuideChannel>) {
        // Saves the channel id, not the label; FavoriteChannelDefault looks channels up by this
        // id.
        AppSettings.startupChannel = when (state) {
            is StartUpSettings.ChannelState.Data -> {
                state.data.id
            }
            StartUpSettings.ChannelState.Default -> "Default"
        }
    }
}
