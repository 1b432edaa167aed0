/*
 * Handles a Moshi JsonDataException from a rule refresh. It logs the exception with the request
 * verb and URI under the fixed HTTP tag, then logs the rule id error under the client's tag, then
 * runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException

internal class RefreshRuleJsonErrorHandler(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit,
) {
    suspend operator fun invoke() {
        logException("HTTP", "parse error during $verb $uri", e)
        logError(client.tag, "Rule $id error: $e")
        callback()
    }
}
