package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException

class LogParseError(
        private val e: JsonParseException,
        private val client: Client,
        private val callback: (() -> Unit)?,
) {
    fun run() {
        // ParseError is built only for its text in the log.
        val parseError = ParseError(e)
        logMessage(client.TAG, "Rule update paused error: $parseError")
        callback?.invoke()
    }
}
