/*
 * Reads a response body as a channel, hands it to the read step, and sends any failure to a
 * handler on the main thread. Moshi data errors are logged with the verb and URI, Gson parse
 * errors go to JsonParseErrorHandler, and any other throwable goes to the catch-all handler.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonDataException
import com.google.gson.JsonParseException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FavoriteUpdateRequestStep(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    /**
     * Declared as a member extension, so callers need the step in scope, e.g. with(step) {
     * response.execute() }.
     */
    suspend fun HttpResponse.execute() {
        // This runs before the try, so a failure while receiving the body reaches the caller
        // instead of the handlers.
        val channel = call.receive<ByteReadChannel>()

        try {
            withContext(Dispatchers.Default) {
                FavoriteUpdateReadStep(channel, moshi, this@execute, recording, callback).execute()
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                JsonDataErrorLogger(verb, uri, e, recording, callback).log()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                JsonParseErrorHandler(e, recording, callback).handle()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                FavoriteUpdateErrorHandler(e, recording, callback).handle()
            }
        }
    }
}
