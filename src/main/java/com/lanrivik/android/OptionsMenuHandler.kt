/*
 * Applies the settings menu choice. Option 0 flips autoPlay and option 2 flips showStats. Option 1
 * offers timer lengths while the sleep timer is off, and turns the timer off otherwise.
 */
package com.lanrivik.android

import com.lanrivik.android.ui.StartUpSettings.Either.Channel
import com.lanrivik.android.util.DialogHelper

internal class OptionsMenuHandler(
    private val activity: PlayerActivity
): (Int, String) -> Unit {
    override fun invoke(which: Int, text: String) {
        when (which) {
            0 -> { // Pause/resume auto play
                activity.autoPlay = !activity.autoPlay
            }
            1 -> { // Sleep Timer
                val timer = activity.sleepTimer
                if (timer == SleepTimer.Off) {
                    // Offers every SleepTimer constant except the first. Each is wrapped in
                    // Channel so that SleepTimerLabel can name it and SleepTimerSelected can apply
                    // it.
                    DialogHelper.showChoiceDialog(
                        activity,
                        "Sleep Timer",
                        "Choose an amount of time until playback is stopped.",
                        SleepTimer.values().map { Channel(it) }.drop(1),
                        SleepTimerLabel,
                        onChosen = SleepTimerSelected(activity)
                    )
                }
                else
                    activity.sleepTimer = SleepTimer.Off
            }
            2 -> { // Show/hide stats
                activity.showStats = !activity.showStats
            }
        }
    }
}
