/*
 * Resets client.lastGuideRequest to zero, logs the error with the client's tag, then runs the
 * callback if there is one.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

class GuideErrorReporter(
    private val e: Throwable,
    private val client: DvrClient,
    private val callback: (() -> Unit)?,
    private val at: Long
) {
    fun run() {
        client.lastGuideRequest = 0
        logError(client.tag, "Guide error: $e")
        callback?.invoke()
    }
}
