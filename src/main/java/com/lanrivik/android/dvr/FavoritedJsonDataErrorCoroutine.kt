package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

// Logs a Moshi parse failure of the response body.
fun favoritedJsonDataErrorCoroutine(
    verb: String,
    uri: String,
    e: JsonDataException,
    group: Group,
    callback: () -> Unit
) {
    // The message names the failed request by verb and URI.
    logError("HTTP", "parse error during $verb $uri", e)
}
