/*
 * Writes a Moshi data error under the HTTP tag, naming the request verb and URI; log() and
 * invoke() write the same message.
 */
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
    fun log() {
        logError("HTTP", "parse error during $verb $uri", e)
    }

    suspend operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
    }
}
