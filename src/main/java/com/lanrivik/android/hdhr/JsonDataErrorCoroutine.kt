/*
 * Handles a Moshi data error during the guide request: logs the verb and uri as an error, clears
 * the stations, rebuilds the guide and runs the callback.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logDebug
import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal suspend fun reportJsonDataError(verb: String, uri: String, e: JsonDataException?, callback: (() -> Unit)?) {

    val message = "parse error during $verb $uri"
    logError("HTTP", message, e)

    // The error log is always written; this debug line appears only when an exception is present.
    if (e != null) logDebug(HdhrDiscovery.logTag, "guide error: $e")
    HdhrDiscovery.stations = null
    HdhrDiscovery.buildGuide()
    callback?.invoke()
}
