/*
 * Reports a Gson parse failure on a delete by logging it under the client's tag, wrapped in a
 * Volley ParseError, then runs the callback without touching client.recordings.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logError

internal class DeleteRecordingErrorReport(
    private val e: JsonParseException,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {

    operator fun invoke() {
        logError(client.tag, "Recording delete error: ${ParseError(e)}")
        callback?.invoke()
    }
}
