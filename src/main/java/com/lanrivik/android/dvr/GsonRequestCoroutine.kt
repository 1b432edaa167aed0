/*
 * Builds and runs an HTTP request through the shared client from NetworkConfig, then streams the
 * response into GsonRequestBodyHandler, which hands the parsed Status to the callback. A failure
 * while building or executing the request goes to StatusErrorReporter, which calls back with null.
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

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun GsonRequestCoroutine(
    verb: String,
    url: String,
    callback: (Status?) -> Unit,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String
) {

    try {
        val client = NetworkConfig.getHttpClient()

        val statement = client.request<HttpStatement> {
            // HttpMethod.parse accepts any verb string and turns an unknown name into a custom
            // method instead of failing.
            method = HttpMethod.parse(verb)
            url(url)

            if (acceptHeader) {
                header("Accept", "application/json")
            }

            body?.let {
                // The Content-Type header is set only when there is a body.
                header("Content-Type", "application/json")
                this.body = it
            }

            timeout {
                // The timeout is given in seconds, so 2.5 becomes 2500 ms, and anything below a
                // millisecond is cut off.
                requestTimeoutMillis = (timeout * 1000).toLong()
            }
        }

        // The body handler runs inside execute, so the response stays open until parsing has
        // finished.
        statement.execute { response ->
            GsonRequestBodyHandler(response, moshi, verb, uri, callback)
        }

    } catch (err: Throwable) {
        withContext(Dispatchers.Main) {
            StatusErrorReporter(err, callback)
        }
    }
}
