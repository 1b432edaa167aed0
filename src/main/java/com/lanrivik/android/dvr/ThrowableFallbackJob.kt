package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

/**
 * Job that reports a [Throwable] from the request as a programs error,
 * so the callback contract is honored.
 */
internal class ThrowableFallbackJob(
    private val e: Throwable,
    private val dvr: Client,
    private val callback: (() -> Unit)?,
) {
    suspend operator fun invoke() {
        // Logs only the summary line used by the other failure paths.
        logError(dvr.tag, "Programs error: $e")
        // Fires even on failure.
        callback?.invoke()
    }
}
