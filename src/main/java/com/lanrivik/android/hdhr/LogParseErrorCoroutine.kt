/*
 * Logs a parse failure, then hands the exception to the callback with no result.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

fun LogParseErrorCoroutine(verb: String, uri: String, e: JsonDataException, callback: (Any?, Throwable?) -> Unit) {
    logError("HTTP", "parse error during $verb $uri", e)
    callback.invoke(null, e)
}
