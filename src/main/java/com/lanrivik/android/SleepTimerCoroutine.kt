/*
 * Suspends for the timer's duration, then finishes playback unless cancelled first.
 */
package com.lanrivik.android

import kotlinx.coroutines.delay

suspend fun sleepTimerCoroutine(
    newValue: SleepTimer,
    activity: PlayerActivity
) {
    delay(newValue.duration)
    activity.finishPlayback()
}
