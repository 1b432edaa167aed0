package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

/** Job that handles Gson `JsonParseException` and reports a programs error. */
internal class JsonParseErrorJob(
    private val e: JsonParseException,
    private val dvr: Client,
    private val callback: (() -> Unit)?,
) {
    suspend operator fun invoke() {
        // Only the string form of the ParseError is used, in the log line.
        val ex = ParseError(e)

        logError(dvr.tag, "Programs error: $ex")

        // Fires even on failure.
        callback?.invoke()
    }
}
