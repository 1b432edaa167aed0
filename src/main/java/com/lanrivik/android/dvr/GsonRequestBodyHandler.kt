/*
 * Takes the response body as a byte channel and hands it, with the moshi flag, to
 * requestStatusCoroutine, which produces the Status for the callback. The type of exception picks
 * which handler runs, and verb and uri reach only the JsonDataException handler.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Parses the response body off the main thread; parse failures are
 * reported back on the main thread.
 */
@Suppress("BlockingMethodInNonBlockingContext")
suspend fun GsonRequestBodyHandler(
    response: HttpResponse,
    moshi: Boolean,
    verb: String,
    uri: String,
    callback: (Status?) -> Unit
) {
    // The channel is taken before the try, so a failure here goes to the caller instead of the
    // handlers below.
    val channel = response.receive<ByteReadChannel>()

    try {
        withContext(Dispatchers.Default) {
            requestStatusCoroutine(channel, moshi, response, callback)
        }
    } catch (err: JsonDataException) {
        withContext(Dispatchers.Main) {
            handleJsonDataError(verb, uri, err, callback)
        }
    } catch (err: JsonParseException) {
        withContext(Dispatchers.Main) {
            handleJsonParseError(err, callback)
        }
    } catch (err: Throwable) {
        // This catch-all comes last so that the two JSON-specific handlers are tried first.
        withContext(Dispatchers.Main) {
            handleGenericError(err, callback)
        }
    }
}
