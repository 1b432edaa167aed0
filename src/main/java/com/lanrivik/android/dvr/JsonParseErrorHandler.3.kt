package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

/**
 * Gson parse failures end here; the callback is never invoked.
 */
class JsonParseErrorHandler(
    private val e: JsonParseException,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    fun handle() {
        // The error is wrapped but not passed on to anyone.
        ParseError(e)
    }
}
