package com.lanrivik.android.dvr

import com.lanrivik.android.util.log
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

internal fun jsonDataErrorCoroutine(
    verb: String,
    uri: String,
    e: JsonDataException,
    dvrClient: Client,
    callback: (() -> Unit)?,
) {
    // Only this failure path logs the exception with the request's verb and URI.
    logException("HTTP", "parse error during $verb $uri", e)

    log(dvrClient.tag, "Job update skip error: $e")

    callback?.invoke()
}
