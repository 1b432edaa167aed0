/*
 * Parses a poll response body on Dispatchers.Default, then switches to Dispatchers.Main to deliver
 * the possibly null result as a CodeReady response.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Parses the JSON body on a background dispatcher, then delivers the result to main. */
internal class PollJsonParseStep(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val apiResponse: HttpResponse,
    private val callback: (VerifyPinResponse, Throwable?) -> Unit
) {
    suspend operator fun invoke() {
        val json = withContext(Dispatchers.Default) {
            ParseVerifyPinJson(channel, moshi, apiResponse).parse()
        }
        // Runs only after the parse returns, so if parse throws, the callback is never invoked.
        withContext(Dispatchers.Main) {
            DeliverCodeReadyCallback(json, callback).invoke()
        }
    }
}
