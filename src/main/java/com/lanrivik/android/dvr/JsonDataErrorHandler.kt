/*
 * Logs Moshi JsonDataException failures, then still completes the caller's flow: an optional
 * callback runs, or an empty SearchGroup array is delivered.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

internal fun jsonDataErrorHandler(method: String, urlString: String, jde: JsonDataException, client: Client, callback: (() -> Unit)?) {
    logError("HTTP", "parse error during $method $urlString", jde)
    logMessage(client.tag, "Rules error: $jde")

    callback?.invoke()
}

internal class JsonDataErrorHandler(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException?,
    private val client: Client,
    private val callback: (Array<SearchGroup>) -> Unit
) {
    /**
     * The exception may be null; the tagged message is then skipped, but the empty array is still
     * delivered.
     */
    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
        e?.let { logMessage(client.tag, "Group search error: $it") }
        callback(arrayOf())

    }
}
