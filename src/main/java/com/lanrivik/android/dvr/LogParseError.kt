/*
 * Handlers for parse failures. RulePausedParseError wraps a Gson JsonParseException in a Volley
 * ParseError, logs it under the client's tag and runs the callback. LogParseError logs a Moshi
 * JsonDataException with the request verb and URI when invokeSuspend is called, and create returns
 * a new instance built from the same fields.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

class RulePausedParseError(
        private val e: JsonParseException,
        private val client: Client,
        private val callback: (() -> Unit)?,
) {
    fun run() {
        val parseError = ParseError(e)
        logMessage(client.tag, "Rule update paused error: $parseError")
        callback?.invoke()
    }
}

class LogParseError(
    private val verb: String,
    private val uri: String,
    private val error: JsonDataException,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {

    fun invokeSuspend() {
        logException("HTTP", "parse error during $verb $uri", error)
    }

    /**
     * @see LogParseError.invokeSuspend
     */
    fun create(): LogParseError = LogParseError(verb, uri, error, recording, callback)
}
