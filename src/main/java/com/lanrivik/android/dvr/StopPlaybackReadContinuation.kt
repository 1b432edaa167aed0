/*
 * Reads a boolean from the response body on the IO dispatcher, then passes it to
 * StopPlaybackResultHandler on the main dispatcher; read errors propagate to the caller.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StopPlaybackReadContinuation(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse) {
    val result = withContext(Dispatchers.IO) { JsonBooleanReader(channel, moshi, response).run() }
    withContext(Dispatchers.Main) { StopPlaybackResultHandler(result).run() }
}
