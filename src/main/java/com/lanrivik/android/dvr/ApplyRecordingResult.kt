/*
 * Copies a parsed recording into the held one, posts a RecordingUpdated event with its id, then
 * runs the optional callback.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.RxBus

class ApplyRecordingResult(
    private val json: Any?,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    fun invokeSuspend() {
        // Null skips every step; a non-Recording value throws on this cast.
        val result = json as Recording?
        if (result != null) {
            recording.copyFrom(result)
            RxBus.post(RecordingUpdated(recording.recordingId))
            callback?.invoke()
        }
    }

    /**
     * @see ApplyRecordingResult.invokeSuspend
     */
    fun create(): ApplyRecordingResult = ApplyRecordingResult(json, recording, callback)

    /**
     * @see ApplyRecordingResult.invokeSuspend
     */
    fun invoke() {
        create().invokeSuspend()
    }
}
