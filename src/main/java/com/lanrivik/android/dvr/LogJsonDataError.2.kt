package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

/**
 * The callback is never invoked here, so the caller hears nothing.
 */
internal class LogJsonDataError(private val verb: String, private val uri: String, private val e: JsonDataException, private val group: Group, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
    }
}
