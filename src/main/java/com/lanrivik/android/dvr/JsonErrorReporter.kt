/*
 * Handles a Moshi JsonDataException from a guide request by logging it with the verb and URI. It
 * then resets lastGuideRequest to 0, logs a guide error and runs callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

fun reportJsonError(
    verb: String,
    uri: String,
    exception: JsonDataException,
    thisRef: Client,
    callback: (() -> Unit)?,
    at: Long
) {
    logException("HTTP", "parse error during $verb $uri", exception)
    thisRef.lastGuideRequest = 0
    logError(thisRef.tag, "Guide error: ${exception}")
    callback?.invoke()
}
