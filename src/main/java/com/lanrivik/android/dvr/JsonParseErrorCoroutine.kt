package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.log
import com.google.gson.JsonParseException

internal fun jsonParseErrorCoroutine(
    e: JsonParseException,
    dvrClient: Client,
    callback: (() -> Unit)?,
) {
    // Wrapped in a Volley ParseError only to build the log message; nothing is thrown.
    val error = ParseError(e)
    log(dvrClient.tag, "Job update skip error: $error")

    callback?.invoke()
}
