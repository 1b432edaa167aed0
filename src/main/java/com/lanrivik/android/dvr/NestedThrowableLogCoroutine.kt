/*
 * Logs any other job update failure under the client tag, then runs the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log

internal fun nestedThrowableLogCoroutine(
    e: Throwable,
    dvrClient: Client,
    callback: (() -> Unit)?,
) {
    log(dvrClient.tag, "Job update skip error: $e")

    callback?.invoke()
}
