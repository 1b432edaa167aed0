package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.google.gson.JsonParseException

/**
 * Handles a Gson `JsonParseException`: builds a [ParseError] that is not used further and
 * fires [callback].
 */
fun reportJsonParseError(
    e: JsonParseException,
    device: Device,
    callback: (() -> Unit)?,
) {
    ParseError(e)
    // The callback fires on failure just as on success, and nothing is logged.
    callback?.invoke()
}
