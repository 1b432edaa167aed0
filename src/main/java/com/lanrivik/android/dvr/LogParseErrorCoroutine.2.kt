package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

class LogParseErrorCoroutine(
        private val verb: String,
        private val uri: String,
        private val e: JsonDataException,
        private val callback: ((String?, Throwable?) -> Unit)?) {

    /**
     * Logs with verb and uri for context, then reports the Moshi error with a null result.
     */
    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri",
                e)
        callback?.invoke(null, e)
    }
}
