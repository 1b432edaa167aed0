/*
 * Reports an arbitrary Throwable. reportThrowable follows the guide failure path, while
 * ThrowableReporter.run sends false plus a message to its callback, using the authorization
 * message for a 401 ClientRequestException.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import io.ktor.client.features.ClientRequestException

fun reportThrowable(
    cause: Throwable,
    thisRef: Client,
    callback: (() -> Unit)?,
    at: Long
) {
    thisRef.lastGuideRequest = 0
    logError(thisRef.tag, "Guide error: $cause")
    callback?.invoke()
}

class ThrowableReporter (
        val e: Throwable?,
        val callback: (Boolean, String) -> Unit,
        val server: String
) {

    fun run() {
        var isAuthorized = true

        if (e is ClientRequestException) {
            isAuthorized = e.response?.status?.value != 401
        }

        if (isAuthorized) {
            // A null e gets the generic connect-or-authorize message instead of its own text.
            e?.let {
                callback(false, it.toString())
            } ?: run {
                callback(false, "Unable to connect or authorize remote DVR server")
            }
        }
        else {
            callback(false, "Unable to authorize remote DVR server")
        }
    }
}
