/*
 * Logs a parse failure for a remote DVR request and reports it to the callback as a failure with a
 * message.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException
import io.ktor.client.features.ClientRequestException

suspend fun handleRemoteParseError(verb: String, uri: String, e: JsonDataException?, callback: (Boolean, String?) -> Unit, server: String) {
    logError("HTTP", "parse error during $verb $uri", e)
    val error: Throwable? = e
    if (error is ClientRequestException && error.response?.status?.value == 401)
        callback(false, "Unable to authorize remote DVR server")
    else if (error != null)
        // Otherwise the exception's toString text becomes the message; a generic message is used
        // when there is no exception.
        callback(false, error.toString())
    else
        callback(false, "Unable to connect or authorize remote DVR server")
}
