/*
 * Receives an HTTP response body as a byte channel and runs ReadBodyContinuation to parse it and
 * apply it to the recording. Exceptions from that run are routed by type to a handler on the main
 * dispatcher, and Moshi data errors also get the request verb and URI.
 */
package com.lanrivik.android.dvr

import io.ktor.client.call.receive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecordingVisibilityBodyHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val recording: Recording,
    private val callback: () -> Unit
) {
    suspend operator fun invoke(apiResponse: io.ktor.client.statement.HttpResponse) {
        val channel = apiResponse.call.receive<io.ktor.utils.io.ByteReadChannel>()
        // Parse failures are reported on the main thread
        try {
            withContext(Dispatchers.Default) {
                ReadBodyContinuation(channel, moshi, apiResponse, recording, callback).invoke()
            }
        } catch (e: com.squareup.moshi.JsonDataException) {
            withContext(Dispatchers.Main) {
                JsonDataErrorLogger(verb, uri, e, recording, callback).invoke()
            }
        } catch (e: com.google.gson.JsonParseException) {
            withContext(Dispatchers.Main) {
                JsonParseErrorWrapper(e, recording, callback).invoke()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                EmptyThrowableHandler(e, recording, callback).invoke()
            }
        }
    }
}
