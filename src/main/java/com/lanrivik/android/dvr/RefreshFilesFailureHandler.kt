/*
 * Logs a throwable raised while building or executing the files request under the client's tag,
 * then runs the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

class RefreshFilesFailureHandler(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        logError(client.tag, "Files error: $e")
        callback?.invoke()
    }
}
