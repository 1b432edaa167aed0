package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logMessage

/**
 * Logs any other failure while handling the response and fires [callback].
 */
fun reportRequestFailure(
    e: Throwable,
    device: Device,
    callback: (() -> Unit)?,
) {
    // [e] is logged. The callback still signals completion.
    logMessage(HdhrDiscovery.logTag, "failed to refresh ${device.deviceID}: $e")
    callback?.invoke()
}
