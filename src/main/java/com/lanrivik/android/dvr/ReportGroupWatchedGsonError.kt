package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReportGroupWatchedGsonError(e: JsonParseException) {
    // Wraps the Gson exception in a Volley ParseError on the main dispatcher.
    withContext(Dispatchers.Main) {
        ParseError(e)
    }
}
