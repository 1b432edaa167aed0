/*
 * Copies a parsed recording into the existing one, posts a RecordingUpdated event with its id on
 * the bus, then runs the callback.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.RxBus

class RecordingFavoriteApplier(
    private val json: Recording?,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    fun apply() {
        // A null parse result skips every step, so neither the event nor the callback fires.
        json?.let {
            recording.copyFrom(it)
            RxBus.post(RecordingUpdated(recording.recordingId))
            if (callback != null) callback.invoke()
        }
    }
}
