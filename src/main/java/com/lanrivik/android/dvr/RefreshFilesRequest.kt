/*
 * Builds and sends a configurable HTTP request for the files refresh and passes the response to
 * RefreshFilesResponseHandler, which parses it while the response is still open. Any throwable
 * escaping the request or its handling is reported on the main dispatcher through
 * RefreshFilesFailureHandler, which also runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshFilesRequest(
    private val verb: String,
    private val url: String,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke()  {
        try {
            val statement: HttpStatement = NetworkConfig.httpClient.request {
                method = HttpMethod.parse(verb)

                // Inside the builder, `url` and `body` refer to the builder's own properties
                url(this@RefreshFilesRequest.url)

                if (acceptHeader) {
                    headers.append("Accept", "application/json")
                }

                // A body is attached only when one is given, and it is always labelled as JSON.
                if (this@RefreshFilesRequest.body != null) {
                    headers.append("Content-Type", "application/json")
                    this.body = this@RefreshFilesRequest.body
                }

                // The timeout is given in seconds, so 2.5 becomes 2500 ms for both the request and
                // socket limits, while connecting is always limited to 5 s.
                timeout {
                    connectTimeoutMillis = 5_000
                    requestTimeoutMillis = (timeout * 1_000).toLong()
                    socketTimeoutMillis = (timeout * 1_000).toLong()
                }
            }

            statement.execute(RefreshFilesResponseHandler(moshi, verb, uri, client, callback)::invoke)
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                RefreshFilesFailureHandler(e, client, callback)()
            }
        }
    }
}
