package com.lanrivik.android.dvr

internal class JsonParseErrorWrapper(
    private val e: com.google.gson.JsonParseException,
    private val recording: Recording,
    private val callback: () -> Unit
) {
    /**
     * Logs the Gson exception, wrapped in a Volley ParseError, and nothing else runs.
     */
    suspend operator fun invoke() {
        com.lanrivik.android.util.logError("HTTP", "Recording visibility error: ${com.android.volley.ParseError(e)}")
    }
}
