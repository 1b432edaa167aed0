/*
 * Logs a JSON data error raised while parsing an HTTP response, tagged with the request verb and
 * URI. The suspend function logs on Main. The class logs and then passes the error to its
 * callback. The extension logs and, when the error is non-null, passes it to errorCallback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun logParseError(verb: String, uri: String, e: JsonDataException) {
    withContext(Dispatchers.Main) { logError("HTTP", "parse error during $verb $uri", e) }
}

class LogParseErrorCoroutine(
        private val verb: String,
        private val uri: String,
        private val e: JsonDataException,
        private val callback: ((String?, Throwable?) -> Unit)?) {

    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri",
                e)
        callback?.invoke(null, e)
    }
}

internal fun RemotePinAuthenticator.logParseErrorCoroutine(
    method: String, url: String, error: JsonDataException?) {
    logError("HTTP", "parse error during $method $url", error)

    if (error != null) {
        // The new scope is not tied to the caller, so the extension returns without waiting for
        // errorCallback.
        CoroutineScope(Dispatchers.IO).launch {
            errorCallback(error)
        }
    }
}
