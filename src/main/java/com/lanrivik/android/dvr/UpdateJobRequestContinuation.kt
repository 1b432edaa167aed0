/*
 * Receives the response body as a byte channel and runs the parse-and-store chain off the main
 * thread. A failure is routed to a handler on the main thread: Moshi data errors, Gson parse
 * errors and any other throwable each get their own, and each handler invokes the callback.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HttpResponse.updateJobRequest(useMoshi: Boolean, requestMethod: String, requestUrl: String, client: Client, callback: (() -> Unit)?) {
    val channel: ByteReadChannel = call.receive()

    // Each failure kind is reported on the main thread
    try {
        withContext(Dispatchers.Default) {
            updateJobRead(channel, useMoshi, this@updateJobRequest, client, callback)
        }
    } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) {
            updateJobParseError(requestMethod, requestUrl, e, client, callback)
        }
    } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) {
            updateJobGsonError(e, client, callback)
        }
    } catch (throwable: Throwable) {
        withContext(Dispatchers.Main) {
            updateJobFailure(throwable, client, callback)
        }
    }
}
