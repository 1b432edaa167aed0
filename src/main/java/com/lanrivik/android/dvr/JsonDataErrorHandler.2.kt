package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

private class JsonDataErrorHandler(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException?,
    private val client: Client,
    private val callback: (Array<SearchGroup>) -> Unit
) {
    /**
     * Logs the failed verb and uri, then reports no groups with an empty array.
     */
    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
        // The group search message is logged only when an exception is present.
        e?.let { logMessage(Client.getTag(client), "Group search error: $it") }
        callback(arrayOf())

    }
}
