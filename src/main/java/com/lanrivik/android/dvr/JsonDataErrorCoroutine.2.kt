package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

/**
 * This turns a Moshi data error into a null status for the callback.
 */
fun handleJsonDataError(
    verb: String,
    uri: String,
    throwable: JsonDataException,
    callback: (Status?) -> Unit
) {
    logError("HTTP", "parse error during $verb $uri", throwable)
    logMessage(DVR.logTag, "Status error: $throwable")
    callback(null)
}
