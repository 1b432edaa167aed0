/*
 * Turns an HTTP response into a job update: the body is read as a byte channel and handed to
 * channelParseCoroutine, which parses and applies it. Parse failures are sorted by exception type,
 * and each kind goes to its own handler on the main dispatcher.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the response body, parses it in the background and reports any parse failure on the main thread.
private suspend fun jobUpdateRequestCoroutine(
    moshi: Boolean,
    verb: String,
    uri: String,
    dvrClient: Client,
    callback: (() -> Unit)?,
    response: HttpResponse,
) {
    // This read sits outside the try, so a failure here propagates to the caller instead of
    // reaching the handlers.
    val channel: ByteReadChannel = response.call.receive<ByteReadChannel>()

    try {
        withContext(Dispatchers.Default) {
            channelParseCoroutine(channel, moshi, response, dvrClient, callback)
        }
    } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) {
            jsonDataErrorCoroutine(verb, uri, e, dvrClient, callback)
        }
    } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) {
            jsonParseErrorCoroutine(e, dvrClient, callback)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            nestedThrowableLogCoroutine(e, dvrClient, callback)
        }
    }
}
