/*
 * Sends one JSON HTTP request with Ktor and streams the response into ProgramsRequestJob. The
 * request uses the given verb and URL, an optional Accept header, an optional JSON body and
 * per-request timeouts. Any throwable from building, sending or handling the request goes to
 * ThrowableFallbackJob.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshProgramsRequest(
        private val verb: String,
        private val url: String,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val client: Client,
        private val callback: (() -> Unit)?,
) {
    suspend fun run() {
        try {
            val httpClient = NetworkConfig.getHttpClient()

            val statement = httpClient.request<HttpStatement>{
                method = HttpMethod.parse(verb)
                url(this@RefreshProgramsRequest.url)

                if(acceptHeader) {
                    header("Accept", "application/json")
                }

                // Content-Type is set only when there is a body, so a bodiless request sends
                // neither the header nor a body.
                this@RefreshProgramsRequest.body?.let{
                    header("Content-Type", "application/json")
                    this.body = it
                }

                // Converts seconds to milliseconds: a timeout of 2.5 gives 2500.0, and toLong
                // drops any fraction.
                val t = timeout * 1000

                timeout {
                    // The request timeout is fixed at 5000 ms regardless of timeout. Only the
                    // connect and socket limits follow it.
                    this.requestTimeoutMillis = 5000
                    this.connectTimeoutMillis = t.toLong()
                    this.socketTimeoutMillis = t.toLong()
                }
            }

            // execute keeps the response open while the block runs, so ProgramsRequestJob can read
            // the body stream before the response is released.
            statement.execute { response: HttpResponse ->
                ProgramsRequestJob(moshi, verb, uri, client, callback)(response)
            }

        } catch(t: Throwable) {
            // Any failure is handed to the fallback on the main thread
            withContext(Dispatchers.Main) {
                ThrowableFallbackJob(t, client, callback)()
            }
        }
    }
}
