/*
 * Finishes a delete given an optional error: with none, it removes the recording and posts
 * RecordingUpdated; in both cases it then runs the callback.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.EventBus

internal class DeleteRecordingResult(
    private val e: Throwable?,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {

    operator fun invoke() {
        if (e == null) {
            val id = recording.recordingId
            client.recordings.remove(id)
            EventBus.post(RecordingUpdated(id, true))
        }

        callback?.invoke()
    }
}
