/*
 * Logs a failed status request under the discovery log tag, then calls back with null.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

suspend fun StatusErrorReporter(
    e: Throwable,
    callback: (Status?) -> Unit
) {
    logMessage(DvrDiscovery.logTag, "Status error: $e")

    callback(null)
}
