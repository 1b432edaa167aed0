/*
 * Parses the response body on the IO dispatcher, then delivers the resulting map to the callback
 * on the main dispatcher.
 */
package com.lanrivik.android.hdhr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReadChannelCoroutine(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse, callback: (Any?, Throwable?) -> Unit) {
    // Holds the parsed result across the two dispatcher switches.
    var json: Any? = null

    withContext(Dispatchers.IO) {
        json = ParseJsonMapCoroutine(channel, moshi, response)
    }

    withContext(Dispatchers.Main) {
        InvokeCallbackCoroutine(callback, json)
    }
}
