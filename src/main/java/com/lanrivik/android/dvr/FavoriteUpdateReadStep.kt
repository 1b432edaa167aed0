/*
 * Parses a response body into a Recording, then applies it to the existing recording. Parsing runs
 * on the IO dispatcher because reading the channel blocks, and applying runs on Main only after
 * parsing returns.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FavoriteUpdateReadStep(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    suspend fun execute() {
        val json = withContext(Dispatchers.IO) {
            RecordingJsonReader(channel, moshi, response).read()
        }

        // A null parse result is still passed on, and the applier then does nothing.
        withContext(Dispatchers.Main) {
            RecordingFavoriteApplier(json, recording, callback).apply()
        }
    }
}
