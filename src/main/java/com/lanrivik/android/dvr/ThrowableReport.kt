/*
 * Handles any other failure by logging it as a trash error under the client's tag, then running
 * the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

class ThrowableReport(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        logError(client.tag, "Trash error: $e")
        callback?.invoke()
    }
}
