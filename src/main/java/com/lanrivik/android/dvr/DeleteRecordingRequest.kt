/*
 * Sends a delete HTTP request with Ktor and routes its outcome to the handler classes.
 * deleteRecordingRequest builds a statement from the verb, URL, optional Accept header, optional
 * JSON body and timeout. It then executes the statement with DeleteRecordingRequest.invoke as the
 * response handler. That handler reads the body as a byte channel and runs DeleteRecordingFetch. A
 * Moshi JsonDataException goes to DeleteRecordingParseFailure and a Gson JsonParseException goes
 * to DeleteRecordingErrorReport. Any other Throwable goes to DeleteRecordingResult, and every
 * handler runs on the main thread.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

internal class DeleteRecordingRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {


    /**
     * Runs as the block passed to execute, so the body channel must be read before this returns;
     * Ktor releases the response once the block ends.
     */
    suspend operator fun invoke(response: HttpResponse) {
        response.call.receive<ByteReadChannel>().let { bytes ->
            // Body is processed off the main thread; each failure kind is reported on the main thread.
            try {
                withContext(Dispatchers.Default) {
                    DeleteRecordingFetch(
                        bytes,
                        moshi,
                        response,
                        recording,
                        client,
                        callback
                    )()

                }
            } catch (e: JsonDataException) {
                withContext(Dispatchers.Main) {
                    DeleteRecordingParseFailure(
                        verb,
                        uri,
                        e,
                        recording,
                        client,
                        callback
                    )()
                }
            } catch (e: JsonParseException) {
                withContext(Dispatchers.Main) {
                    DeleteRecordingErrorReport(e, recording, client, callback)()
                }
            } catch (e: Throwable) {
                // Catch blocks are tried in order, so only errors the two parse catches do not
                // match end up here. A ClassCastException from DeleteRecordingCompletion is one
                // such error. The error is non-null, so the recording is kept and only the
                // callback runs.
                withContext(Dispatchers.Main) {
                    DeleteRecordingResult(e, recording, client, callback)()
                }
            }
        }
    }
}

/**
 * Builds and runs one request. Any Throwable from building, executing or the fetch handler goes to
 * DeleteRecordingResult on the main thread.
 */
internal suspend fun DvrClient.deleteRecordingRequest(
    verb: String,
    url: String,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    recording: Recording,
    dvr: DvrClient,
    callback: () -> Unit
) {
    try {
        val client = NetworkConfig.httpClient
        val prepared = client.request<HttpStatement> {
            // The verb string becomes the request method as given.
            method = HttpMethod.parse(verb)
            this.url(url)
            if (acceptHeader) header(HttpHeaders.Accept, "application/json")

            // Content-Type is set only when a body is sent, and a null body sends neither.
            body?.let {
                header(HttpHeaders.ContentType, "application/json")
                this.body = it
            }

            this.timeout(TimeoutConfig(timeout))
        }
        prepared.execute(DeleteRecordingRequest(moshi, verb, uri, recording, dvr, callback)::invoke)
    } catch (error: Throwable) {
        // Errors from building or executing the request end up here, and the handler errors
        // rethrown from invoke do too. Because the error is non-null, the recording is kept and
        // only the callback runs.
        withContext(Dispatchers.Main) {
            DeleteRecordingResult(error, recording, dvr, callback)()
        }
    }
}
