package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Catch-all for failures while handling the `updateRulesPriority` response:
 * Logs the error and runs the callback on the main dispatcher.
 */
class RulesErrorReporter(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?,
) {
    /**
     * Switches to the main dispatcher, so the callback always runs there. A null callback only
     * logs.
     */
    suspend fun report() = withContext(Dispatchers.Main) {
        logMessage(client.tag, "Rules error: $e")
        callback?.invoke()
    }
}
