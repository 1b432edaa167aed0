/*
 * Parses the delete response body with RecordingJsonParser on the IO dispatcher, then passes the
 * result to DeleteRecordingCompletion on the main thread.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteRecordingFetch(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {

    suspend operator fun invoke() {
        val json = withContext(Dispatchers.IO) {
            RecordingJsonParser(
                channel,
                moshi,
                response
            ).run()
        }
        // Exceptions from parsing or completion are not caught here, so they leave invoke and the
        // caller's catch blocks choose how to report them.
        withContext(Dispatchers.Main) {
            DeleteRecordingCompletion(
                json,
                recording,
                client,
                callback
            )()
        }
    }
}
