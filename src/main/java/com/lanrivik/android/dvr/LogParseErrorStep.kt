/*
 * Wraps a Gson parse failure in a Volley ParseError, logs it under the client's tag with the job
 * id, then runs the callback.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

internal class LogParseErrorStep(private val e: JsonParseException, private val client: Client, private val id: String, private val callback: () -> Unit) {
    fun invokeSuspend() {
        val error = ParseError(e)
        logError(client.tag, "Job $id error: $error")
        callback()
    }
}
