/*
 * Wraps a Gson parse failure in Volley's ParseError and sends it to the optional callback with a
 * null result.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

class ParseErrorCallbackCoroutine(
        private val e: JsonParseException,
        private val callback: ((String?, Throwable?) -> Unit)?) {

    operator fun invoke() {
        callback?.invoke(null, ParseError(e))
    }
}
