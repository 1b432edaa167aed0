/*
 * Handles a Gson JsonParseException from a rule refresh. It wraps the exception in a Volley
 * ParseError, logs that with the rule id under the client's tag, then runs the callback.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

internal class RefreshRuleParseErrorHandler(
    private val e: JsonParseException,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit,
) {
    suspend operator fun invoke() {
        val error = ParseError(e)
        logError(client.tag, "Rule $id error: $error")
        callback()
    }
}
