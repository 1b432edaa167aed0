/*
 * Reports a Moshi JsonDataException from a programs parse by logging it with the request verb and
 * URI, then logging a programs error under the client's tag.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

/** Job that handles Moshi `JsonDataException` and reports a programs error. */
internal class JsonDataErrorJob(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val dvr: Client,
    private val callback: (() -> Unit)?,
) {
    suspend operator fun invoke() {
        logException("HTTP", "parse error during $verb $uri", e)
        val ex = e

        logError(dvr.tag, "Programs error: $ex")

        // The callback runs even though nothing was applied, so the caller is notified on failure
        // as well.
        callback?.invoke()
    }
}
