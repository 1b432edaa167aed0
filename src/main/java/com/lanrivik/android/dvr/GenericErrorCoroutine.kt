/*
 * Logs a failed status request, then reports the failure to the callback as null.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

fun handleGenericError(throwable: Throwable, callback: (Status?) -> Unit) {
    logMessage(DvrDiscovery.logTag, "Status error: $throwable")
    callback(null)
}
