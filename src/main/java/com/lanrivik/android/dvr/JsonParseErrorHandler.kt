package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException

internal fun jsonParseErrorHandler(je: JsonParseException, client: Client, callback: (() -> Unit)?) {
    // The Gson failure is logged wrapped in a Volley ParseError, and the callback still runs.
    val error = ParseError(je)
    logMessage(client.tag, "Rules error: $error")

    callback?.invoke()
}
