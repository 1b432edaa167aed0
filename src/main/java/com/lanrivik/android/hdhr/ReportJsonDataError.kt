/*
 * Logs a Moshi data error with the request's verb and path, then fires the callback so waiters
 * still finish.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

/** Logs a moshi `JsonDataException` and fires [callback]. */
fun reportJsonDataError(
    verb: String,
    path: String,
    e: JsonDataException,
    device: Device,
    callback: (() -> Unit)?,
) {
    // Unlike the other failure reporters, this logs under the "HTTP" tag and names the request,
    // not the device.
    logError("HTTP", "parse error during $verb $path", e)
    callback?.invoke()
}
