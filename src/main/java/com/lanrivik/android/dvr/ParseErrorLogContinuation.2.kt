package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal fun ParseErrorLogContinuation(verb: String, uri: String, e: JsonDataException) {
    // Logs under the "HTTP" tag, for example "parse error during PUT <uri>".
    logError("HTTP", "parse error during $verb $uri", e)
}
