package com.lanrivik.android.dvr

internal class JsonParseErrorWrapper(
    private val e: com.google.gson.JsonParseException,
    private val recording: Recording,
    private val callback: () -> Unit
) {
    /**
     * Wraps the Gson exception in a Volley ParseError, and nothing else runs.
     */
    suspend operator fun invoke() {
        com.android.volley.ParseError(e)
    }
}
