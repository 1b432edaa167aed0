package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

class JsonDataErrorLogger(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    /**
     * Only logs; the recording is left as is and the callback never runs.
     */
    fun log() {
        logError("HTTP", "parse error during $verb $uri", e)
    }
}
