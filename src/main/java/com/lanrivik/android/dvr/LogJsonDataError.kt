package com.lanrivik.android.dvr

import com.lanrivik.android.util.logException
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

class LogJsonDataError(
        private val verb: String,
        private val uri: String,
        private val e: JsonDataException,
        private val client: Client,
        private val callback: (() -> Unit)?,
) {
    /**
     * The callback still runs after a parse failure.
     */
    fun run() {
        logException("HTTP", "parse error during $verb $uri", e)
        logMessage(client.TAG, "Rule update paused error: $e")
        callback?.invoke()
    }
}
