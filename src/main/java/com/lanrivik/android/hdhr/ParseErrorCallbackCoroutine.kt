/*
 * Reports a Gson parse failure, wrapped in Volley's ParseError, to the callback with no result.
 */
package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

fun ParseErrorCallbackCoroutine(callback: (Any?, Throwable?) -> Unit, e: JsonParseException) {
    callback.invoke(null, ParseError(e))
}
