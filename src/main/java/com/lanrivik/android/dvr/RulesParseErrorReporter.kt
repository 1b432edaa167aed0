package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Final catch-all for the `updateRulesPriority` request: Logs the error and
 * runs the callback on the main dispatcher.
 */
class RulesParseErrorReporter(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?,
) {
    /**
     * The callback runs even when the request fails, so the caller hears back either way. With
     * null, only the log happens.
     */
    suspend fun report() = withContext(Dispatchers.Main) {
        logMessage(client.tag, "Rules error: $e")
        callback?.invoke()
    }
}
