/*
 * Builds a Ktor request for search groups on the shared client from the caller's verb, URL,
 * optional JSON body and timeout, then hands the response to SearchGroupsResponseContinuation
 * inside execute. Exceptions escaping that continuation land in the same catch as build or network
 * errors. The caller then gets an empty array through SearchGroupsErrorContinuation.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Any failure while building or running the request is reported on the main thread.
suspend fun SearchGroupsRequest(
    verb: String,
    url: String,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    client: DvrClient,
    callback: (Array<SearchGroup>) -> Unit
)= try {
    val httpClient = NetworkConfig.httpClient
    HttpRequestBuilder().apply {
        method = HttpMethod.parse(verb)
        url(url)
        if (acceptHeader) {
            header("Accept", "application/json")
        }
        if (body != null) {
            header("Content-Type", "application/json")
            // A body is sent only when non-null, and it always carries a JSON Content-Type.
            this.body = body
        }
        timeout {
            // The request timeout is a fixed 5000 ms, while connect and socket timeouts scale the
            // caller's seconds; for example, timeout 2.5 gives 2500 ms.
            requestTimeoutMillis = 5000
            connectTimeoutMillis = (timeout * 1000).toLong()
            socketTimeoutMillis = (timeout * 1000).toLong()
        }
    }.let { builder -> HttpStatement(builder, httpClient) }.let { statement ->
        statement.execute { response -> SearchGroupsResponseContinuation(response, moshi, verb, uri, client, callback) }
    }
} catch (e: Throwable) {
    withContext(Dispatchers.Main) { SearchGroupsErrorContinuation(e, client, callback) }
}
