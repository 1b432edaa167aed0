/*
 * Logs a job update error under the client's tag, then invokes any callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal fun updateJobError(error: Throwable, client: Client, callback: (() -> Unit)?) {
    logError(client.tag, "Job update error: $error")

    callback?.invoke()
}
