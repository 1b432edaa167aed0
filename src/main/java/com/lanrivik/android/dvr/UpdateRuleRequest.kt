/*
 * Parses a rule response body on the IO dispatcher, then applies it to the client on the Main
 * dispatcher.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateRuleRequest(
    channel: ByteReadChannel,
    moshi: Boolean,
    httpResponse: HttpResponse,
    client: Client,
    callback: (() -> Unit)?
) {
    val rule = withContext(Dispatchers.IO) {
        parseRuleJson(channel, moshi, httpResponse)
    }
    // The rule map write, RxBus post and callback all run on Main.
    withContext(Dispatchers.Main) {
        applyRuleUpdate(rule, client, callback)
    }
}
