/*
 * Logs a jobs-refresh failure under the client's tag, then invokes the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

internal suspend fun refreshJobsErrorLambda(ex: Throwable, client: Client, callback: (() -> Unit)?) {
    logMessage(client.tag, "Jobs error: $ex")
    callback?.invoke()
}
