package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logMessage

/**
 * Handles a Gson `JsonParseException`: logs it as a [ParseError] and fires [callback].
 */
fun reportJsonParseError(
    e: JsonParseException,
    device: Device,
    callback: (() -> Unit)?,
) {
    logMessage(HdhrDiscovery.logTag, "failed to refresh ${device.deviceID}: ${ParseError(e)}")
    // The callback fires on failure just as on success.
    callback?.invoke()
}
