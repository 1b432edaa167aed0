package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

/** Job that handles any thrown [Throwable] from the parse and reports a programs error. */
internal class ThrowableReportJob(
    private val e: Throwable,
    private val dvr: Client,
    private val callback: (() -> Unit)?,
) {
    suspend operator fun invoke() {
        // Catch-all summary; no stack trace is logged here.
        logError(dvr.tag, "Programs error: $e")
        // Fires even on failure.
        callback?.invoke()
    }
}
