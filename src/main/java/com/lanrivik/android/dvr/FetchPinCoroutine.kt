package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null parse result reaches the handler, which then fires no callback and schedules no polling.
 */
internal suspend fun RemotePinAuthenticator.fetchPinCoroutine(
    channel: ByteReadChannel,
    useMoshi: Boolean,
    response: HttpResponse) {

    // Parse off the main thread, then hand the result over on the main thread
    val parsedResponse = withContext(Dispatchers.IO) {
        parsePinResponseCoroutine(channel, useMoshi, response)
    }

    withContext(Dispatchers.Main) {
        handlePinResponseCoroutine(parsedResponse)
    }
}
