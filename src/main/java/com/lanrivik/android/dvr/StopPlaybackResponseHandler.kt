/*
 * Reads the response body via StopPlaybackReadContinuation, sending Moshi data errors to the log,
 * Gson parse errors to VolleyParseErrorContinuation and other exceptions to
 * IgnoreErrorContinuation.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StopPlaybackResponseHandler(response: HttpResponse, moshi: Boolean, verb: String, uri: String) {
    // Receiving happens outside the try, so its failures reach the caller's catch instead.
    val channel: ByteReadChannel = response.call.receive()
    try {
        withContext(Dispatchers.Default) {
            StopPlaybackReadContinuation(channel, moshi, response)
        }
    } catch (e: JsonDataException) {
        ParseErrorLogContinuation(verb, uri, e)
    } catch (e: JsonParseException) {
        VolleyParseErrorContinuation(e)
    } catch (e: Throwable) {
        IgnoreErrorContinuation(e)
    }
}
