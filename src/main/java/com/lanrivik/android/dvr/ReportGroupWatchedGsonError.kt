package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lanrivik.android.util.logError

internal suspend fun ReportGroupWatchedGsonError(e: JsonParseException) {
    // Logs the Gson exception, wrapped in a Volley ParseError, on the main dispatcher.
    withContext(Dispatchers.Main) {
        logError("HTTP", "Group watched error: ${ParseError(e)}")
    }
}
