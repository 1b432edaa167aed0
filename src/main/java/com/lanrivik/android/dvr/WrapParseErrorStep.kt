package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Wraps a Gson JSON parse error as a Volley ParseError and routes it. */
internal class WrapParseErrorStep(
    private val e: JsonParseException,
    private val callback: (VerifyPinResponse, Throwable?) -> Unit
) {
    operator fun invoke() {
        // Wraps the Gson failure in a Volley ParseError, with the original exception as its cause.
        val error = ParseError(e)
        // This uses a fresh scope, so invoke returns before PollResponseHandler runs.
        CoroutineScope(Dispatchers.Default).launch { PollResponseHandler(error, callback) }
    }
}
