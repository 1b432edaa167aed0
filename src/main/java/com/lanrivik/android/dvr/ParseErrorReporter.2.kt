package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

/**
 * Handles Gson parse failures; group and callback are left unchanged.
 */
class ParseErrorReporter(
    private val e: JsonParseException,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        // The error is created but not handed to any listener.
        ParseError(e)
    }
}
