/*
 * Reads an HTTP response body as a byte channel and passes it to ChannelReadContinuation for
 * parsing and merging. Any failure in that work goes to a handler on the Main dispatcher, chosen
 * by the exception type.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackRequestContinuation(
    response: io.ktor.client.statement.HttpResponse,
    moshi: Boolean,
    verb: String,
    uri: String,
    recording: Recording
) {
    // Receiving the body is not covered by the handlers below.
    val channel = response.call.receive<ByteReadChannel>()
    try {
        withContext(Dispatchers.Default) {
            ChannelReadContinuation(channel, moshi, response, recording)
        }
    } catch (e: JsonDataException) {
        return withContext(Dispatchers.Main) {
            ParseErrorLogContinuation(verb, uri, e)
        }
    } catch (e: JsonParseException) {
        return withContext(Dispatchers.Main) {
            VolleyParseErrorContinuation(e)
        }
    } catch (e: Throwable) {
        return withContext(Dispatchers.Main) {
            FailureLogContinuation(e)
        }
    }
}
