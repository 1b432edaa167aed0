/*
 * On a guide fetch failure, logs any throwable, clears the stations, rebuilds the guide and runs
 * the callback.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logDebug

internal suspend fun reportThrowableError(e: Throwable?, callback: (() -> Unit)?) {
    if (e != null) logDebug(HdhrDiscovery.logTag, "guide error: $e")
    HdhrDiscovery.stations = null
    HdhrDiscovery.buildGuide()
    callback?.invoke()
}
