/*
 * Parses a recording response body from a byte channel on the IO dispatcher, then applies the
 * parsed result to the recording on the main dispatcher, passing the callback along.
 */
package com.lanrivik.android.dvr

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadBodyContinuation(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val apiResponse: io.ktor.client.statement.HttpResponse,
    private val recording: Recording,
    private val callback: () -> Unit
) {
    suspend operator fun invoke() {
        val body = withContext(Dispatchers.IO) {
            RecordingJsonParser(channel, moshi, apiResponse).run()
        }
        // withContext suspends until the IO parse returns, so the result is applied only once
        // parsing has finished.
        withContext(Dispatchers.Main) {
            ApplyRecordingResult(body, recording, callback).invokeSuspend()
        }
    }
}
