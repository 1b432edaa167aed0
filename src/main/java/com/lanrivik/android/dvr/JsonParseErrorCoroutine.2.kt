package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException

fun handleJsonParseError(throwable: JsonParseException, callback: (Status?) -> Unit) {
    // This only wraps the Gson exception for logging, and the callback still gets null.
    val status = ParseError(throwable)
    logMessage(DVR.logTag, "Status error: $status")
    callback(null)
}
