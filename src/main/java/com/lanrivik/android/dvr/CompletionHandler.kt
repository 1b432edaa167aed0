package com.lanrivik.android.dvr

internal class CompletionHandler(
    private val client: Client,
    private val recording: Recording,
    private val e: Throwable?,
    private val callback: (() -> Unit)?
) {

    fun complete() {
        // Only a delete without error removes the recording from the client's deleted recordings
        if (e == null) {
            client.deletedRecordings.remove(recording.recordingId)
        }
        // Invoked on success and failure alike, after any removal.
        callback?.invoke()
    }
}
