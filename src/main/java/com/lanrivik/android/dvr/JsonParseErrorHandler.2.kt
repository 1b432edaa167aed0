package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException

private class JsonParseErrorHandler(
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
        logMessage(Client.getTag(client), "Group search error: $error")
        callback(arrayOf())
    }
}
