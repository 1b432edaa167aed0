/*
 * Handles a Moshi data error: logs the exception with the request method and URL under the HTTP
 * tag, then under the client tag, before invoking the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

internal fun updateJobParseError(requestMethod: String, requestUrl: String, e: JsonDataException, client: Client, callback: (() -> Unit)?) {
    logException("HTTP", "parse error during $requestMethod $requestUrl", e)
    logError(client.tag, "Job update error: $e")
    callback?.invoke()
}
