/*
 * Catch-all handler: logs any other update failure, then invokes the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal fun updateJobFailure(throwable: Throwable, client: Client, callback: (() -> Unit)?) {
    logError(client.tag, "Job update error: $throwable")
    callback?.invoke()
}
