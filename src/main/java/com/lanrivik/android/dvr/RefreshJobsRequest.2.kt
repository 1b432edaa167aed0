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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// switch to main thread for callback
private suspend fun refreshJobsRequest(
    verb: String,
    url: Ref.ObjectRef<String>,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    client: Client,
    callback: (() -> Unit)?
) {
    // Any failure, from building the request to handling the response, goes to the error path, so
    // callback still runs.
    try {
        val httpClient = NetworkConfig.getHttpClient()
        val request = HttpRequestBuilder().apply {
            method = HttpMethod.parse(verb)
            url(url.element)
            if (acceptHeader)
                header(HttpHeaders.Accept, "application/json")
            // Content-Type is sent only with a body; a null body sends neither the header nor a
            // payload.
            if (body != null) {
                header(HttpHeaders.ContentType, "application/json")
                this.body = body
            }
            timeout(TimeoutConfigLambda(timeout))
        }

        val statement = httpClient.request<HttpStatement>(request)

        // The response is handled inside execute, while its body is still open.
        statement.execute {
            refreshJobsResponse(it, moshi, verb, uri, client, callback)
        }

    } catch (ex: Throwable) {
        // Callbacks run on the main thread.
        withContext(Dispatchers.Main) {
            refreshJobsErrorLambda(ex, client, callback)
        }
    }
}
