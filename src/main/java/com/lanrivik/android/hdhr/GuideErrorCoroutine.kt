/*
 * Handles a failed guide fetch by logging any non-null error, clearing stations and rebuilding the
 * guide. Then it invokes the callback.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logMessage

internal suspend fun GuideErrorCoroutine(e: Throwable?, callback: (() -> Unit)?) {
    if (e != null) {
        logMessage(HdhrDiscovery.logTag, "guide error: $e")
    }

    HdhrDiscovery.stations = null
    HdhrDiscovery.buildGuide()

    callback?.invoke()
}
