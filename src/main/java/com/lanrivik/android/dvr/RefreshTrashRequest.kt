/*
 * Sends one HTTP request built from the given verb, URL, optional JSON body and timeout, then
 * passes the streamed response to TrashRequest with the moshi flag, uri, client and callback. Any
 * exception from building, sending or handling the request is caught and handed to FailureReport
 * on the main dispatcher, which also gets the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshTrashRequest(
    private val verb: String,
    private val url: String,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)
) {

    suspend fun run() {
        try {
            NetworkConfig.httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)

                url(this@RefreshTrashRequest.url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }

                this@RefreshTrashRequest.body?.let {
                    header("Content-Type", "application/json")
                    body = it
                }

                // The timeout is in seconds; TimeoutConfig turns it into the request and socket
                // limits.
                timeout(TimeoutConfig(timeout))
            }.execute { TrashRequest(
                moshi,
                verb,
                uri,
                client,
                callback
            )(it) }
        } catch (e: Throwable) {
            // Only the failure path switches to Dispatchers.Main; TrashRequest runs inside execute
            // on the caller's context.
            withContext(Dispatchers.Main) {
                FailureReport(
                    e,
                    client,
                    callback
                )()
            }
        }
    }
}
