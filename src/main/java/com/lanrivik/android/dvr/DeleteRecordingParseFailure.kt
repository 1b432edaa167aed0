/*
 * Handles a Moshi data error while reading a delete response: logs the verb, URI and exception
 * under the HTTP tag, then runs the callback.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.EventBus
import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal class DeleteRecordingParseFailure(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {

    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)


        if (e == null) {
            val id = recording.recordingId
            client.recordings.remove(id)
            EventBus.post(RecordingUpdated(id, true))
        }
        // The callback runs after either outcome of the branch above.
        callback?.invoke()
    }
}
