package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException

internal fun jsonParseErrorHandler(je: JsonParseException, client: Client, callback: (() -> Unit)?) {
    // The Gson failure is logged wrapped in a Volley ParseError, and the callback still runs.
    val error = ParseError(je)
    logMessage(client.tag, "Rules error: $error")

    callback?.invoke()
}

internal class SearchGroupsJsonParseErrorHandler(
    private val e: JsonParseException,
    private val client: Client,
    private val callback: (Array<SearchGroup>) -> Unit
) {

    /**
     * The Gson exception is wrapped in a Volley ParseError only for the log message. The caller
     * still gets an empty array.
     */
    operator fun invoke() {
        val error = ParseError(e)
        logMessage(client.tag, "Group search error: $error")
        callback(arrayOf())
    }
}

/**
 * Gson parse failures end here; the error is logged and the callback is not invoked.
 */
class JsonParseErrorHandler(
    private val e: JsonParseException,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    fun handle() {
        // The error is wrapped in a Volley ParseError for the log message.
        val error = ParseError(e)
        logMessage("JsonParseErrorHandler", "Recording error: $error")
    }
}
