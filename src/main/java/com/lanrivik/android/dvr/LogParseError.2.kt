package com.lanrivik.android.dvr

import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

class LogParseError(
    private val verb: String,
    private val uri: String,
    private val error: JsonDataException,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {

    /**
     * Logs the verb and URI; the recording stays unchanged and the callback never runs.
     */
    fun invokeSuspend() {
        logException("HTTP", "parse error during $verb $uri", error)
    }

    /**
     * @see LogParseError.invokeSuspend
     */
    fun create(): LogParseError = LogParseError(verb, uri, error, recording, callback)
}
