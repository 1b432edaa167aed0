package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

internal fun logJsonParseError(
    verb: String,
    uri: String,
    e: JsonDataException,
    client: Client,
    callback: (() -> Unit)?
) {
    logException("HTTP", "parse error during $verb $uri", e)
    logError(client.tag, "Rules error: $e")

    // The caller is notified even after a parse failure.
    callback?.invoke()
}
