package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

fun reportThrowable(
    cause: Throwable,
    thisRef: Client,
    callback: (() -> Unit)?,
    at: Long
) {
    // Resets lastGuideRequest to 0 and invokes the callback, like the other guide error paths.
    thisRef.lastGuideRequest = 0
    logError(thisRef.tag, "Guide error: $cause")
    callback?.invoke()
}
