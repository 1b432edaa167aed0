/*
 * Streams a files response into a Job on the default dispatcher via Client.ParseJobTask, and sends
 * each kind of failure to its own handler on the main dispatcher, passing the callback along.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshFilesResponseHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke(response: HttpResponse) {
        // Taking the raw channel lets the parser stream the body rather than load it whole.
        val channel: ByteReadChannel = response.receive()
        try {
            withContext(Dispatchers.Default) {
                Client.ParseJobTask(channel, moshi, response, client, callback).run()
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                Client.ParseJobTask.ParseErrorLogJob(verb, uri, e, client, callback).run()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                Client.ParseJobTask.ParseErrorJob(e, client, callback).run()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                RefreshFilesErrorHandler(e, client, callback)()
            }
        }
    }
}
