/*
 * Builds and sends one HTTP request for the groups and reads the reply inside execute, where the
 * streamed response is still open. Errors reaching the outer catch go to groupsParseErrorLogger.
 * These come from building or sending the request, or from receiving the response body.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests the groups and hands the response to [groupsResponseCoroutine];
 * on failure logs the error on the main thread and invokes `callback`.
 */
internal suspend inline fun groupsRequestCoroutine(
    verb: String,
    url: String,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    client: Client,
    noinline callback: (() -> Unit)?
) {
    try {
        NetworkConfig.httpClient.request<HttpStatement>(HttpRequestBuilder().apply {
            // HttpMethod.parse maps the verb string to a method.
            method = HttpMethod.parse(verb)
            url(url)

            // The JSON Accept header is sent only when the caller asks for it.
            if (acceptHeader) {
                header(HttpHeaders.Accept, "application/json")
            }

            // A null body sends no payload and no Content-Type header.
            if (body != null) {
                header(HttpHeaders.ContentType, "application/json")
                this.body = body
            }

            timeout(TimeoutConfigurer(timeout))
        }).execute {
            groupsResponseCoroutine(verb, uri, moshi, it, client, callback)
        }
    } catch (e: Throwable) {
        // The logger and callback always run on the main dispatcher.
        withContext(Dispatchers.Main) {
            groupsParseErrorLogger(e, client, callback)
        }
    }
}
