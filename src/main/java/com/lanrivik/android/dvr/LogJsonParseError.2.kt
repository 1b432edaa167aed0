package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

class LogJsonParseError(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val client: Client,
    private val callback: ((Rule?) -> Unit)?
) {

    /**
     * Logs the failure with the request's verb and URI, then under the client's tag. The callback
     * then gets null as a failed result.
     */
    suspend fun run() {
        logError(
            "HTTP",
            "parse error during $verb $uri",
            e
        )

        logMessage(
            Client.getTag(client),
            "Rule create error: $e"
        )

        callback?.invoke(null)
    }
}
