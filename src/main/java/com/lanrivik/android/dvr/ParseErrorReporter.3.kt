package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import io.ktor.client.features.ClientRequestException

class ParseErrorReporter (
        val e: JsonParseException,
        val callback: (Boolean, String) -> Unit,
        val server: String
) {

    fun run() {
        // The callback always receives false; a 401 gets the fixed authorization message, anything
        // else gets the error's text.
        val dvrException: Throwable = ParseError(e)

        if (dvrException is ClientRequestException) {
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
