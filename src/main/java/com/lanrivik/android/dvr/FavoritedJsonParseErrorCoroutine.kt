package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

// Handles a Gson parse failure of the response body.
fun favoritedJsonParseErrorCoroutine(
    e: JsonParseException,
    group: Group,
    callback: () -> Unit
) {
    // Builds a Volley ParseError with the Gson exception as cause.
    ParseError(e)
}
