/*
 * Sends the stop-playback request with the shared HTTP client and passes the response to
 * StopPlaybackResponseHandler; any exception from building, sending or handling goes to
 * IgnoreRequestErrorContinuation.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.httpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

internal suspend fun StopPlaybackRequestContinuation(
        verb: String,
        url: kotlin.jvm.internal.Ref.ObjectRef<String>,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        uri: String
) {
    try {
        val client = httpClient
        val response = client.request<HttpStatement> {
            method = HttpMethod.Companion.parse(verb)
            url(url.element)
            if (acceptHeader) {
                header("Accept", "application/json")
            }
            if (body != null) {
                header("Content-Type", "application/json")
                this.body = body
            }
            timeout {
                connectTimeoutMillis = 5000L
                // The timeout is in seconds: 2.5 becomes 2500 ms, and fractions of a millisecond
                // are dropped by toLong.
                requestTimeoutMillis = (timeout * 1000.0).toLong()
                socketTimeoutMillis = (timeout * 1000.0).toLong()
            }
        }
        // execute releases the response when the block returns, so the handler must finish reading
        // the body inside it.
        response.execute {
            StopPlaybackResponseHandler(it, moshi, verb, uri)
        }
    } catch (e: Throwable) {
        IgnoreRequestErrorContinuation(e)
    }
}
