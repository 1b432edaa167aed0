/*
 * Receives the response body as a byte channel and passes it to GroupResponseReader to parse and
 * apply. Failures are routed by exception type to a handler that runs on the main thread.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.withContext

class GroupVisibilityRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke(response: HttpResponse) {
        val channel = response.call.receive<ByteReadChannel>()
        // The first matching catch wins, so Moshi and Gson errors reach their own handlers before
        // the Throwable fallback.
        try {
            withContext(kotlinx.coroutines.Dispatchers.Default) {
                GroupResponseReader(channel, moshi, response, group, callback)()
            }
        } catch (e: JsonDataException) {
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                JsonErrorLogger(verb, uri, e, group, callback)()
            }
        } catch (e: JsonParseException) {
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                GroupParseErrorReporter(e, group, callback)()
            }
        } catch (e: Throwable) {
            // Any other failure from reading, parsing or applying ends here.
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                UnusedErrorHandler(e, group, callback)()
            }
        }
    }
}
