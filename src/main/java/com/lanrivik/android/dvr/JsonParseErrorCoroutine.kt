/*
 * Handles Gson parse errors by wrapping them in a Volley ParseError for the log message; the job
 * update variant then runs its optional callback, and the status variant passes null.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.log
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logMessage

internal fun jsonParseErrorCoroutine(
    e: JsonParseException,
    dvrClient: Client,
    callback: (() -> Unit)?,
) {
    val error = ParseError(e)
    log(dvrClient.tag, "Job update skip error: $error")

    callback?.invoke()
}

fun handleJsonParseError(throwable: JsonParseException, callback: (Status?) -> Unit) {
    val status = ParseError(throwable)
    logMessage(DvrDiscovery.logTag, "Status error: $status")
    callback(null)
}
