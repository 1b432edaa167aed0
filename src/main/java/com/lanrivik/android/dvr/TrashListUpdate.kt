/*
 * Replaces the client's deletedRecordings with the parsed recordings keyed by ID, or logs null
 * input; the callback runs in both cases.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

class TrashListUpdate(
    private val recordings: Array<Recording>?,
    private val client : Client,
    private val callback: (() -> Unit)?) {
    operator fun invoke() {
        if (recordings == null) {
            logError(client.tag, "Trash error: $recordings")
        } else {
            // Duplicate IDs keep the last recording.
            client.deletedRecordings = recordings.map { it.recordingId to it }.toMap().toMutableMap()
        }
        callback?.invoke()
    }
}
