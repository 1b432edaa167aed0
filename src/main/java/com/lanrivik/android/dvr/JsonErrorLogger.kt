/*
 * Logs a Moshi data error, with the HTTP verb and URI, under the HTTP tag; the group and callback
 * are not touched.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

class JsonErrorLogger(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
    }
}
