package com.lanrivik.android

import com.lanrivik.android.ui.StartUpSettings

/**
 * Maps a channel state to its menu label. Default shows the Off timer's text, so an unset state
 * and an explicit Off read the same.
 */
object OptionTextMapper : (StartUpSettings.ChannelState<out SleepTimer>) -> String {
    override fun invoke(channelState: StartUpSettings.ChannelState<out SleepTimer>): String {
        return when (channelState) {
            StartUpSettings.ChannelState.Default -> SleepTimer.Off.text
            is StartUpSettings.ChannelState.Channel2 -> channelState.value.text
        }
    }
}
