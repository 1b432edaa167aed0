/*
 * Parses a job from the response body on the IO dispatcher, then applies the possibly null result
 * on Main.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun channelParseCoroutine(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse,
    dvrClient: Client,
    callback: (() -> Unit)?,
) {
    val result: Job? = withContext(Dispatchers.IO) { JobParser(channel, moshi, response)() }

    // Storing the job and running the callback happen here, on the main dispatcher.
    withContext(Dispatchers.Main) {
        jobUpdateResultCoroutine(result, dvrClient, callback)
    }
}
