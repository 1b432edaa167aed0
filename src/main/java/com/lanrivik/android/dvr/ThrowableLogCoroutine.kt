/*
 * Logs a job update failure under the client tag, then runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log

private fun throwableLogCoroutine(
    e: Throwable,
    dvrClient: Client,
    cb: (() -> Unit)?,
) {
    log(dvrClient.tag, "Job update skip error: $e")

    cb?.invoke()
}
