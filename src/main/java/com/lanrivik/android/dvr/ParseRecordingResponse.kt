/*
 * Parses a recording from the response body on the IO dispatcher, then applies it on the main
 * dispatcher via ApplyRecordingResult.
 */
package com.lanrivik.android.dvr

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.client.statement.HttpResponse

class ParseRecordingResponse(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    suspend fun invoke() {
        val json = withContext(Dispatchers.IO) {
            // Any exception thrown while parsing propagates out of invoke, so nothing is applied
            // and the caller decides how to handle it.
            RecordingJsonParser(channel, moshi, response).run()
        }
        withContext(Dispatchers.Main) {
            ApplyRecordingResult(json, recording, callback).invokeSuspend()
        }
    }

    /**
     * @see ParseRecordingResponse.invoke
     */
    fun create(): ParseRecordingResponse =
        ParseRecordingResponse(channel, moshi, response, recording, callback)
}
