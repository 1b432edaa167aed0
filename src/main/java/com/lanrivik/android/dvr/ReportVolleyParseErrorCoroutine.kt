package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lanrivik.android.util.logError

internal suspend fun reportVolleyParseError(e: JsonParseException) {
    // Logs the Gson exception, wrapped in a Volley ParseError, on Main.
    withContext(Dispatchers.Main) { logError("HTTP", "Playback ping error: ${ParseError(e)}") }
}
