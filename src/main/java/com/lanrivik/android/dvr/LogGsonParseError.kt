package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

internal fun logGsonParseError(
    e: JsonParseException,
    client: Client,
    callback: (() -> Unit)?
) {
    // The Gson error is logged wrapped in a ParseError, and the callback still runs afterwards.
    val volleyError = ParseError(e)
    logError(client.tag, "Rules error: $volleyError")

    callback?.invoke()
}
