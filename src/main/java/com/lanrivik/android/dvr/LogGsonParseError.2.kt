package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException

class LogGsonParseError(
    private val e: JsonParseException,
    private val client: Client,
    private val callback: ((Rule?) -> Unit)?
) {

    suspend fun run() {
        // Wrapped as a Volley ParseError only for the logged text. The callback still receives
        // null.
        val error = ParseError(e)

        logMessage(
            Client.getTag(client),
            "Rule create error: $error"
        )

        callback?.invoke(null)
    }

}
