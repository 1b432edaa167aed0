package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logError

class WrapParseError(
    private val error: JsonParseException,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    /**
     * A Gson parse failure is logged, leaves the recording unchanged and never runs the callback.
     */
    fun invokeSuspend() {
        logError("HTTP", "Recording watched error: ${ParseError(error)}")
    }

    /**
     * @see WrapParseError.invokeSuspend
     */
    fun create(): WrapParseError = WrapParseError(error, recording, callback)
}
