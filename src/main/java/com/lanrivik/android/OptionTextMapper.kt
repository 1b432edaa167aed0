/*
 * Turns a start-up sleep timer setting into display text: the default case shows the Off timer's
 * text, and a chosen value shows its own text.
 */
package com.lanrivik.android

import com.lanrivik.android.ui.StartUpSettings

object OptionTextMapper : (StartUpSettings.Either<out SleepTimer>) -> String {
    override fun invoke(channelState: StartUpSettings.Either<out SleepTimer>): String {
        return when (channelState) {
            StartUpSettings.Either.Default -> SleepTimer.Off.text
            is StartUpSettings.Either.Channel -> channelState.value.text
        }
    }
}
