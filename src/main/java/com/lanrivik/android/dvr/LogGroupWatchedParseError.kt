/*
 * Logs a Moshi data error under the HTTP tag, naming the request verb and URI, on the main
 * dispatcher.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError as logParseError
import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LogGroupWatchedParseError(
    verb: String,
    uri: String,
    e: JsonDataException,
) {
    // The logging call runs on main whatever thread the caller used.
    withContext(Dispatchers.Main) {
        logParseError(
            "HTTP",
            "parse error during $verb $uri",
            e,
        )
    }
}
