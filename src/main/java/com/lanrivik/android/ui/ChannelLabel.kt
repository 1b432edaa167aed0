/*
 * Turns a start up channel choice into its display text: "name (number)" for a channel, otherwise
 * "Default".
 */
package com.lanrivik.android.ui

import com.lanrivik.android.dvr.GuideChannel

object ChannelLabel {
    fun channelLabel(state: StartUpSettings.Either<GuideChannel>): String {
        return when (state) {
            is StartUpSettings.Either.Channel -> {
                "${state.value.name} (${state.value.number})"
            }
            StartUpSettings.Either.Default -> "Default"
        }
    }
}
