package com.lanrivik.android.hdhr

/**
 * Ignores any other failure while handling the response and fires [callback].
 */
fun reportRequestFailure(
    e: Throwable,
    device: Device,
    callback: (() -> Unit)?,
) {
    // [e] is dropped unlogged. The callback still signals completion.
    callback?.invoke()
}
