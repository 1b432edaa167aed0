/*
 * Logs a Moshi data error for one job twice, first with the request verb and URI, then under the
 * client's tag with the job id, and then runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal class LogJsonErrorStep(private val verb: String, private val uri: String, private val e: JsonDataException, private val client: Client, private val id: String, private val callback: () -> Unit) {
    fun invokeSuspend() {
        logError("HTTP", "parse error during $verb $uri", e)
        logError(client.tag, "Job $id error: $e")
        callback()
    }
}
