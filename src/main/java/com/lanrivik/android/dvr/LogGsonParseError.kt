/*
 * Reports Gson parse failures by wrapping them in a Volley ParseError and logging them under the
 * client's tag, then still invokes the callback so callers finish.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logMessage

internal fun logGsonParseError(
    e: JsonParseException,
    client: Client,
    callback: (() -> Unit)?
) {
    val volleyError = ParseError(e)
    logError(client.tag, "Rules error: $volleyError")

    callback?.invoke()
}

class LogGsonParseError(
    private val e: JsonParseException,
    private val client: Client,
    private val callback: ((Rule?) -> Unit)?
) {

    suspend fun run() {
        val error = ParseError(e)

        logMessage(
            client.tag,
            "Rule create error: $error"
        )

        // Null tells the caller that no rule was created.
        callback?.invoke(null)
    }

}
