/*
 * Logs a groups failure under the client's tag, then runs any callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal fun groupsParseErrorLogger(e: Throwable, client: Client, callback: (() -> Unit)?) {
    logError(client.tag, "Groups error: $e")

    callback?.invoke()
}
