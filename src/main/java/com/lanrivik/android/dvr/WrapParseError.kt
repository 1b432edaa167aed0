package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

class WrapParseError(
    private val error: JsonParseException,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    /**
     * A Gson parse failure leaves the recording unchanged and never runs the callback.
     */
    fun invokeSuspend() {
        ParseError(error)
    }

    /**
     * @see WrapParseError.invokeSuspend
     */
    fun create(): WrapParseError = WrapParseError(error, recording, callback)
}
