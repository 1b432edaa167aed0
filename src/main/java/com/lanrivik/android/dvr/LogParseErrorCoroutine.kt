package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logParseError(verb: String, uri: String, e: JsonDataException) {
    // The log message carries the verb and URI for context.
    withContext(Dispatchers.Main) { logError("HTTP", "parse error during $verb $uri", e) }
}
