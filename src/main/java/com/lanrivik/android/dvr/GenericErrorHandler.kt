/*
 * Logs a non-null search error under the client's tag, then always gives the callback an empty
 * group array.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

internal class GenericErrorHandler(
    private val e: Throwable?,
    private val client: Client,
    private val callback: (Array<SearchGroup>) -> Unit
) {
    operator fun invoke() {
        e?.let { logMessage(client.tag, "Group search error: $it") }
        callback(arrayOf())
    }
}
