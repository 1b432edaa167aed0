/*
 * Parses the rules body on the IO dispatcher, then switches to Main, so storing the rules on the
 * client and running the callback happen on the main thread.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun parseRulesCoroutine(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse,
    client: Client,
    callback: (() -> Unit)?
) {
    val rules = withContext(Dispatchers.IO) {
        parseRulesJson(channel, moshi, response)
    }

    withContext(Dispatchers.Main) {
        handleRulesResult(rules, client, callback)
    }
}
