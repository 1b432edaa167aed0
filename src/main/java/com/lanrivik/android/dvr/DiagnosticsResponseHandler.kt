/*
 * Turns one HTTP response into a callback result: the raw body channel goes to
 * SubmitDiagnosticsCoroutine, and each kind of failure it throws is sent to its own reporter.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the response body on the default dispatcher; parse and read failures are reported on the main thread.
internal class DiagnosticsResponseHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val callback: ((Any?, Throwable?) -> Unit)?
) {

    suspend operator fun invoke(response: HttpResponse) {
        // Obtained outside the try, so a failure while getting the channel skips these catches and
        // propagates to the caller.
        val channel = response.receive<ByteReadChannel>()
        // Catch order matters: the first matching clause wins, so the Throwable clause has to stay
        // last.
        try {
            withContext(Dispatchers.Default) {
                SubmitDiagnosticsCoroutine(channel, moshi, response, callback)()
            }
        } catch (e: JsonDataException) {
            // Only this branch also receives the verb and uri.
            withContext(Dispatchers.Main) {
                LogParseErrorCoroutine(verb, uri, e, callback)()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                ParseErrorCallbackCoroutine(e, callback)()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                SubmitDiagnosticsErrorCallback(e, callback).invoke(this)
            }
        }
    }
}
