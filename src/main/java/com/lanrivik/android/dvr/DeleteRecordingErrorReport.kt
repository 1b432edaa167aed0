package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

internal class DeleteRecordingErrorReport(
    private val e: JsonParseException,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {

    /**
     * Handles a Gson parse failure. The recording stays in the map, and the callback still fires.
     */
    operator fun invoke() {
        ParseError(e)
        callback?.invoke()
    }
}
