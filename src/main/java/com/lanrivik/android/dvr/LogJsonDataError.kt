/*
 * Handlers for a Moshi JsonDataException raised while reading an HTTP response.
 * RulePausedJsonDataError logs the exception with its verb and URI, adds a paused-update message
 * under the client's tag, then runs the callback. LogJsonDataError logs the exception through
 * logError when invoked, and does nothing else.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logException
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException
import com.lanrivik.android.util.logError

class RulePausedJsonDataError(
        private val verb: String,
        private val uri: String,
        private val e: JsonDataException,
        private val client: Client,
        private val callback: (() -> Unit)?,
) {
    fun run() {
        logException("HTTP", "parse error during $verb $uri", e)
        logMessage(client.tag, "Rule update paused error: $e")
        callback?.invoke()
    }
}

internal class LogJsonDataError(private val verb: String, private val uri: String, private val e: JsonDataException, private val group: Group, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
    }
}
