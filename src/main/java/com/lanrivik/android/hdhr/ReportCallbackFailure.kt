package com.lanrivik.android.hdhr

/**
 * Ignores [e] and fires [callback].
 */
fun reportCallbackFailure(
    e: Throwable,
    device: Device,
    callback: (() -> Unit)?,
) {
    // [e] is dropped unlogged. The callback still signals completion.
    callback?.invoke()
}
