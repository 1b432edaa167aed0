/*
 * Takes an HTTP response body as a raw byte channel and parses it on the Default dispatcher. Any
 * failure switches to the Main dispatcher and goes to a logging step chosen by the exception type.
 * Each failure path hands the callback to its logger.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ParseResponseJob(private val moshi: Boolean,
        private val verb: String,
        private val uri: String,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit) {

    suspend operator fun invoke(response: HttpResponse) {
        val channel = response.receive<ByteReadChannel>()

        try {
            withContext(Dispatchers.Default) {
                ReadJobChannel(channel, moshi, response, client, id, callback).invokeSuspend()
            }
        } catch (ignore: JsonDataException) {
            withContext(Dispatchers.Main) { LogJsonErrorStep(verb, uri, ignore, client, id, callback).invokeSuspend() }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) { LogParseErrorStep(e, client, id, callback).invokeSuspend() }
        } catch (e: Throwable) {
            // Any other exception goes to the generic logger, which logs it and then calls the
            // callback.
            withContext(Dispatchers.Main) { InnerErrorLogger(e, client, id, callback).run() }
        }
    }
}
