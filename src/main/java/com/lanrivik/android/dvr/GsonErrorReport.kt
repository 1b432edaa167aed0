/*
 * Reports a Gson parse failure by wrapping it in a Volley ParseError, logging that under the
 * client's tag, then running the optional callback.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

class GsonErrorReport(
    private val e: JsonParseException,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        val myError = ParseError(e)
        logError(client.tag, "Trash error: $myError")
        callback?.invoke()
    }
}
