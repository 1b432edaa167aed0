/*
 * Parses a job response and stores it in two stages: JSON decoding runs on the IO dispatcher, then
 * the result goes to StoreJobStep on the main dispatcher.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadJobChannel(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit
) {

    suspend fun invokeSuspend() {
        val json = withContext(Dispatchers.IO) {
            ParseJobJsonStep(channel = channel, moshi = moshi, response = response).invokeSuspend()
        }

        // Switching to Main runs the update of client.jobs and the callback on the main thread; an
        // exception thrown while parsing propagates out before this step runs.
        withContext(Dispatchers.Main) {
            StoreJobStep(json = json, client = client, id = id, callback = callback).invokeSuspend()
        }
    }
}
