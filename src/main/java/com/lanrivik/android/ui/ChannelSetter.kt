/*
 * Saves a start up channel choice to AppSettings.startupChannel, storing the channel's id, or the
 * text "Default" when no channel is chosen.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.dvr.GuideChannel
import com.lanrivik.android.util.AppSettings

object ChannelSetter {
    fun saveChannelSelection(state: StartUpSettings.Either<GuideChannel>) {
        AppSettings.startupChannel = when (state) {
            is StartUpSettings.Either.Channel -> {
                state.value.id
            }
            StartUpSettings.Either.Default -> "Default"
        }
    }
}
