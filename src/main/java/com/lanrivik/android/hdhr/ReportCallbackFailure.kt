package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logMessage

/**
 * Logs [e] and fires [callback].
 */
fun reportCallbackFailure(
    e: Throwable,
    device: Device,
    callback: (() -> Unit)?,
) {
    // [e] is logged. The callback still signals completion.
    logMessage(HdhrDiscovery.logTag, "failed to refresh ${device.deviceID}: $e")
    callback?.invoke()
}
