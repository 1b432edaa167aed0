/*
 * Wraps a Gson JsonParseException in a Volley ParseError and reports it in one of three ways.
 * reportParseError resets lastGuideRequest, logs and invokes callback, GroupParseErrorReporter
 * only logs, and ParseErrorReporter.run passes a failure message to its callback.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException
import io.ktor.client.features.ClientRequestException

fun reportParseError(
    cause: JsonParseException,
    thisRef: Client,
    callback: (() -> Unit)?,
    at: Long
) {
    val error = ParseError(cause)
    thisRef.lastGuideRequest = 0
    logError(thisRef.tag, "Guide error: $error")
    callback?.invoke()
}

class GroupParseErrorReporter(
    private val e: JsonParseException,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        // The error is logged; group and callback are left unchanged.
        logError("HTTP", "Group update error: ${ParseError(e)}")
    }
}

class ParseErrorReporter (
        val e: JsonParseException,
        val callback: (Boolean, String) -> Unit,
        val server: String
) {

    /**
     * The callback always receives false first, with either the error text or an authorization
     * message.
     */
    fun run() {
        val dvrException: Throwable = ParseError(e)

        if (dvrException is ClientRequestException) {
            // Only an exact 401 status marks it unauthorized, and a missing response or status
            // counts as authorized.
            val isAuthorized = dvrException.response?.status?.value != 401

            if (!isAuthorized) {
                callback(false, "Unable to authorize remote DVR server")
            }
            else {
                callback(false, dvrException.toString())
            }
        }
        else {
            callback(false, dvrException.toString())
        }
    }
}
