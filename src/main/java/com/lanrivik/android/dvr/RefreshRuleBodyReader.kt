/*
 * Turns an HTTP response body into a rule and passes it to RefreshRuleResultHandler, which updates
 * the client's rule map and then runs the callback.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshRuleBodyReader(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit,
) {
    /**
     * Nothing is caught here, so any exception from parseRuleJson reaches the caller of invoke.
     */
    suspend operator fun invoke() {
        // Parse the body off the main thread, then apply the result on it
        val newRule = withContext(Dispatchers.IO) {
            parseRuleJson(channel, moshi, response)
        }
        withContext(Dispatchers.Main) {
            RefreshRuleResultHandler(newRule, client, id, callback)()
        }
    }
}
