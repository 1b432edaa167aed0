/*
 * Logs a throwable raised while parsing the files response under the client's tag, then runs the
 * optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

class RefreshFilesErrorHandler(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        logError(client.tag, "Files error: $e")
        callback?.invoke()
    }
}
