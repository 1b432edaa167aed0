/*
 * Unwraps the chosen sleep timer, treating Default as SleepTimer.Off, and assigns the result to
 * the activity's sleepTimer property.
 */
package com.lanrivik.android

import com.lanrivik.android.ui.StartUpSettings.Either
import com.lanrivik.android.ui.StartUpSettings.Either.Channel
import com.lanrivik.android.ui.StartUpSettings.Either.Default

internal class SleepTimerSelected(
    val activity: PlayerActivity
): (Either<SleepTimer>) -> Unit {
    override fun invoke(it: Either<SleepTimer>) {
        val timer = when (it) {
            is Channel -> it.value
            Default -> SleepTimer.Off
        }
        activity.sleepTimer = timer
    }
}
