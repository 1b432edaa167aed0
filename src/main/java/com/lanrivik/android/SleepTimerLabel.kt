/*
 * Labels a sleep timer choice for the dialog: a Channel shows its wrapped timer's text, and
 * Default shows SleepTimer.Off's text.
 */
package com.lanrivik.android

import com.lanrivik.android.ui.StartUpSettings.Either
import com.lanrivik.android.ui.StartUpSettings.Either.Channel
import com.lanrivik.android.ui.StartUpSettings.Either.Default

internal object SleepTimerLabel : (Either<SleepTimer>) -> String {
    override fun invoke(it: Either<SleepTimer>): String = when (it) {
        is Channel -> it.value.text
        Default -> SleepTimer.Off.text
    }
}
