/*
 * Logs a failed rule refresh with the rule id and the throwable under the client's tag, then runs
 * the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal class RefreshRuleFailureHandler(
    private val e: Throwable,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit,
) {
    suspend operator fun invoke() {
        logError(client.tag, "Rule $id error: $e")
        callback()
    }
}
