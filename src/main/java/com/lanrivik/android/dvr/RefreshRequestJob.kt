/*
 * Builds a JSON HTTP request from the given verb, url, optional body and timeout, and sends it
 * through the shared NetworkConfig client. The response is handed to ParseResponseJob inside the
 * statement's execute block. Any exception reaching this level, whether from building, sending or
 * reading, is logged on the Main dispatcher by OuterErrorLogger, which then runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshRequestJob(private val verb: String,
                        private var url: String,
                        private val acceptHeader: Boolean,
                        private val body: ByteArray?,
                        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit) {

    suspend fun run() {
        try {
            val httpClient = NetworkConfig.httpClient
            val request = HttpRequestBuilder()
            with (request) {
                method = HttpMethod.parse(verb)
                url(this@RefreshRequestJob.url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                // Content-Type is added only when a body exists, so requests without a body carry
                // no JSON content header.
                if (this@RefreshRequestJob.body != null) {
                    header("Content-Type", "application/json")
                    request.body = this@RefreshRequestJob.body
                }
                // The Double timeout is converted into timeout settings by TimeoutConfigurer.
                timeout(TimeoutConfigurer(timeout))
            }

            val statement = httpClient.request<HttpStatement>(request)
            // execute keeps the response available only for the duration of the block, so parsing
            // has to finish inside it.
            statement.execute { response -> ParseResponseJob(moshi, verb, uri, client, id, callback)(response) }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) { OuterErrorLogger(e, client, id, callback).run() }
        }
    }
}
