package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

internal fun jsonDataErrorHandler(method: String, urlString: String, jde: JsonDataException, client: Client, callback: (() -> Unit)?) {
    // Only this path logs the HTTP method, URL and stack trace.
    logError("HTTP", "parse error during $method $urlString", jde)
    // The client's own log also records the error, like the other paths.
    logMessage(client.tag, "Rules error: $jde")

    callback?.invoke()
}
