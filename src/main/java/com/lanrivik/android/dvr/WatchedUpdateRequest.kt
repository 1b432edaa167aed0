/*
 * Receives an HTTP response body as a byte channel, parses and applies it as a recording, and
 * routes failures by exception type to handlers run on the main dispatcher.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.client.statement.HttpResponse

class WatchedUpdateRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke(response: HttpResponse) {
        // Received outside the try, so a failure here reaches none of the handlers below.
        val channel = response.call.receive<ByteReadChannel>()
        try {
            withContext(Dispatchers.Default) {
                ParseRecordingResponse(channel, moshi, response, recording, callback).invoke()
            }
        } catch (error: JsonDataException) {
            withContext(Dispatchers.Main) {
                LogParseError(verb, uri, error, recording, callback).invokeSuspend()
            }
        } catch (error: JsonParseException) {
            withContext(Dispatchers.Main) {
                WrapParseError(error, recording, callback).invokeSuspend()
            }
        } catch (error: Throwable) {
            withContext(Dispatchers.Main) {
                DiscardRequestError(error, recording, callback).invokeSuspend()
            }
        }
    }
}
