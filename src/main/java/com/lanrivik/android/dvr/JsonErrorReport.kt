/*
 * Reports a Moshi data error from a trash request by logging the exception with its HTTP verb and
 * URI, then a trash error under the client's tag.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

class JsonErrorReport(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        logException("HTTP", "parse error during $verb $uri", e)
        logError(client.tag, "Trash error: $e")
        // The callback still runs after a failure.
        callback?.invoke()
    }
}
