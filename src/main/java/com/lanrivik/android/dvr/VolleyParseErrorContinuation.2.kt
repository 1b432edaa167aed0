package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

/**
 * A Gson parse failure ends here, and the caller then returns normally.
 */
internal fun VolleyParseErrorContinuation(e: JsonParseException) {
    // The error is built but neither thrown nor passed on.
    ParseError(e)
}
