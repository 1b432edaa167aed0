/*
 * Follows the same steps as DeleteRecordingResult: a null error removes the recording from
 * client.recordings and posts RecordingUpdated, and the callback runs in both cases.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.EventBus

internal class DeleteRecordingSuccess(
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
