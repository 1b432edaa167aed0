/*
 * Logs a throwable as a rules error, then runs the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

internal fun throwableReportHandler(t: Throwable, client: Client, callback: (() -> Unit)?) {
    logMessage(client.tag, "Rules error: $t")

    callback?.invoke()
}
