/*
 * Streams a guide response body into fetchGuideCoroutine on the Default dispatcher. Each kind of
 * failure goes to its own report function on the main dispatcher.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuideResponseReader(private val moshi: Boolean, private val verb: String, private val uri: String, private val client: DvrClient, private val callback: (() -> Unit)?, private val at: Long) {

    suspend fun read(response: HttpResponse) {
        // The channel is received before the try, so a failure here escapes to the catch in
        // FetchGuideRequest.
        val channel = response.call.receive<ByteReadChannel>()

        try {
            withContext(Dispatchers.Default) {
                fetchGuideCoroutine(channel, moshi, response, client, callback, at)
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                reportJsonError(verb, uri, e, client, callback, at)
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                reportParseError(e, client, callback, at)
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                reportThrowable(e, client, callback, at)
            }
        }
    }

}
