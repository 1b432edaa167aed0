package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logError

// Handles a Gson parse failure of the response body.
fun favoritedJsonParseErrorCoroutine(
    e: JsonParseException,
    group: Group,
    callback: () -> Unit
) {
    // Logs a Volley ParseError with the Gson exception as cause.
    logError("HTTP", "Group favorite error: ${ParseError(e)}")
}
