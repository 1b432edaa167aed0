/*
 * Handles a trash request's response: receives the body as a byte channel, runs ChannelReadTask to
 * parse and apply it, and routes each failure type to its report on the Main dispatcher.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrashRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke(it: HttpResponse) {
        // Received outside the try, so a failure here skips these handlers.
        val channel: ByteReadChannel = it.call.receive()
        try {
            withContext(Dispatchers.Default) {
                ChannelReadTask(channel, moshi, it, client, callback).invoke()
            }
        } catch(e: JsonDataException) {
            withContext(Dispatchers.Main) {
                JsonErrorReport(verb, uri, e, client, callback).invoke()
            }
        } catch(e: JsonParseException) {
            withContext(Dispatchers.Main) {
                GsonErrorReport(e, client, callback).invoke()
            }
        } catch(e: Throwable) {
            withContext(Dispatchers.Main) {
                ThrowableReport(e, client, callback).invoke()
            }
        }
    }
}
