/*
 * Logs a throwable under the client's tag as a trash error, then runs the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

class FailureReport(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        logError(client.tag, "Trash error: $e")
        callback?.invoke()
    }
}
