/*
 * Logs a Moshi JSON data error on the main dispatcher under the HTTP tag, naming the request verb
 * and URI.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ParseErrorLogContinuation(verb: String, uri: String, e: JsonDataException) = withContext(Dispatchers.Main) {
    logError("HTTP", "parse error during $verb $uri", e)
}
