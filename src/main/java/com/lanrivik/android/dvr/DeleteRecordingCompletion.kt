/*
 * Applies a parsed delete response: removes the recording from client.recordings, posts
 * RecordingUpdated, then runs the callback.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.EventBus

internal class DeleteRecordingCompletion(
    private val json: Any?,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {

    operator fun invoke() {
        // The cast throws if json is neither null nor a Recording, and then nothing is removed.
        json as Recording?

        val id = recording.recordingId
        client.recordings.remove(id)
        EventBus.post(RecordingUpdated(id, true))
        callback?.invoke()
    }
}
