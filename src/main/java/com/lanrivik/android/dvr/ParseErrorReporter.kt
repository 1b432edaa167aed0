package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

fun reportParseError(
    cause: JsonParseException,
    thisRef: Client,
    callback: (() -> Unit)?,
    at: Long
) {
    // The Gson failure is wrapped in ParseError only to format the log line.
    val error = ParseError(cause)
    thisRef.lastGuideRequest = 0
    logError(thisRef.tag, "Guide error: $error")
    callback?.invoke()
}
