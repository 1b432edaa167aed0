/*
 * Reads the response body as a byte channel and parses it on the default dispatcher through
 * handleRemoteServerResponse, which also receives the callback. Errors are sorted by type and
 * reported on the main thread: Moshi data errors are logged with the verb and uri, then passed to
 * ThrowableReporter. Gson parse errors go to ParseErrorReporter, and all other errors go to
 * ThrowableReporter.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResponseBodyParser(
        val moshi: Boolean,
        val verb: String,
        val uri: String,
        val callback: (Boolean, String?) -> Unit,
        val server: String,
        val response: HttpResponse
) {
    suspend fun run() {
        val call = response.call
        // The channel is received outside the try, so a failure here reaches RemoteRequestJob's
        // catch rather than these handlers.
        val channel = call.receive<ByteReadChannel>()

        try {
            withContext(Dispatchers.Default) {
                handleRemoteServerResponse(channel, moshi, response, server, callback)
            }
        }
        catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                logError("HTTP", "parse error during $verb $uri", e)
                ThrowableReporter(e, callback, server).run()
            }
        }
        catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                ParseErrorReporter(e, callback, server).run()
            }
        }
        catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                ThrowableReporter(e, callback, server).run()
            }
        }
    }
}
