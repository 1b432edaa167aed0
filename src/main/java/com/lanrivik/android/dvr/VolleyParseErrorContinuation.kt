/*
 * Logs a Gson parse failure on the main dispatcher under the HTTP tag, wrapped in a Volley
 * ParseError.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// the ParseError is logged
internal suspend fun VolleyParseErrorContinuation(e: JsonParseException): Unit = withContext(Dispatchers.Main) {
    logError("HTTP", "Playback error: ${ParseError(e)}")
}
