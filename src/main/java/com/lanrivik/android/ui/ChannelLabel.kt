package com.lanrivik.android.ui

import com.lanrivik.android.dvr.GuideChannel

object ChannelLabel {
    /**
     * Keep this "name (number)" format in step with FavoriteChannelDefault, which builds the same
     * label.
     */
    fun channelLabel(state: StartUpSettings.ChannelState<GuideChannel>): String {
        return when (state) {
            is StartUpSettings.ChannelState.Data -> {
                "${state.data.name} (${state.data.number})"
            }
            StartUpSettings.ChannelState.Default -> "Default"
        }
    }
}
