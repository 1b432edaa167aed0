/*
 * Wraps a Gson parse failure in a Volley ParseError for the debug log, then clears stations,
 * rebuilds the guide and calls back.
 */
package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.lanrivik.android.util.logDebug
import com.google.gson.JsonParseException

internal suspend fun reportJsonParseError(e: JsonParseException, callback: (() -> Unit)?) {
    val error = ParseError(e)
    logDebug(HdhrDiscovery.logTag, "guide error: $error")
    HdhrDiscovery.stations = null
    HdhrDiscovery.buildGuide()
    callback?.invoke()
}
