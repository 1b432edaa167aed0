package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

/**
 * Only logs the Moshi parse error with verb and uri. Recording and callback go unused.
 */
internal class JsonDataErrorLogger(
    private val verb: String,
    private val uri: String,
    private val e: com.squareup.moshi.JsonDataException,
    private val recording: Recording,
    private val callback: () -> Unit
) {
    suspend operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
    }
}
