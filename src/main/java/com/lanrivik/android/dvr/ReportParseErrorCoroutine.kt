/*
 * Wraps a Gson JsonParseException in a Volley ParseError and delivers it to errorCallback from a
 * new coroutine on the IO dispatcher.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun RemotePinAuthenticator.reportParseErrorCoroutine(e: JsonParseException) {
    val volleyError = ParseError(e)
    CoroutineScope(Dispatchers.IO).launch {
        errorCallback(volleyError)
    }
}
