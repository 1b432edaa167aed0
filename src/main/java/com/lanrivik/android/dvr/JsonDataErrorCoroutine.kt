/*
 * Handles Moshi data errors for two flows: the job update path logs the exception with its verb
 * and URI, then runs its optional callback, while handleJsonDataError reports a failed status by
 * passing null.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage

internal fun jsonDataErrorCoroutine(
    verb: String,
    uri: String,
    e: JsonDataException,
    dvrClient: Client,
    callback: (() -> Unit)?,
) {
    logException("HTTP", "parse error during $verb $uri", e)

    log(dvrClient.tag, "Job update skip error: $e")

    callback?.invoke()
}

fun handleJsonDataError(
    verb: String,
    uri: String,
    throwable: JsonDataException,
    callback: (Status?) -> Unit
) {
    logError("HTTP", "parse error during $verb $uri", throwable)
    logMessage(DvrDiscovery.logTag, "Status error: $throwable")
    callback(null)
}
