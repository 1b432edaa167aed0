/*
 * Parses a response body into a Recording on the IO dispatcher, then switches to Main to merge the
 * result into the existing recording.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.dvr.Recording
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChannelReadContinuation(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: io.ktor.client.statement.HttpResponse,
    recording: Recording
) {
    // Parse exceptions are not caught here and reach the caller's handlers.
    val json = withContext(Dispatchers.IO) {
        RecordingJsonParser(channel, moshi, response).run()
    }
    return withContext(Dispatchers.Main) {
        RecordingUpdateContinuation(json, recording)
    }
}
