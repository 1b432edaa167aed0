package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

suspend fun <T, U> StatusErrorReporter(
    e: Throwable,
    callback: (DvrResponse<T, U>?) -> Unit
) {
    logMessage(DvrDiscovery.getLogTag(), "Status error: $e")

    // On failure the callback receives null, never a response.
    callback(null)
}
