/*
 * A SleepTimer delegate that restarts the countdown on every assignment, including assigning the
 * same value again. It cancels any previous playbackJob, then launches sleepTimerCoroutine only
 * when the new duration is positive.
 */
package com.lanrivik.android

import androidx.lifecycle.lifecycleScope
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.launch

class PlaybackStateObserver(
    private val captured: SleepTimer,
    initialValue: SleepTimer,
    private val activity: PlayerActivity
): ObservableProperty<SleepTimer>(initialValue)
{
    override fun afterChange(property: KProperty<*>, oldValue: SleepTimer, newValue: SleepTimer) {
        activity.playbackJob?.cancel()
        if( newValue.duration > 0 ) {
            activity.playbackJob =
                activity.lifecycleScope.launch {
                    sleepTimerCoroutine(newValue, activity)
                }
        }
    }
}
