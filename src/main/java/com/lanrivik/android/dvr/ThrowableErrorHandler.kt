/*
 * Logs a generic rules-request failure, then runs the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

internal fun throwableErrorHandler(t: Throwable, client: Client, callback: (() -> Unit)?) {
    logMessage(client.tag, "Rules error: $t")

    callback?.invoke()
}
