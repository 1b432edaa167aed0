/*
 * Sends one HTTP request through the shared Ktor client and passes the streamed response, the
 * moshi flag, the verb and the URI to a status response handler. Any throwable from building,
 * sending or handling goes to a failure handler on the main dispatcher. Both paths forward the
 * optional callback.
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DvrClient.refreshStatusCoroutine(
        verb: String,
        url: Ref.ObjectRef<String>,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        uri: String,
        dvrClient: DvrClient,
        callback: (() -> Unit)?
) = try {
    val httpClient = NetworkConfig.getHttpClient()

    val request = HttpRequestBuilder().apply {
        method = HttpMethod.parse(verb)
        url(url.element)
        if (acceptHeader) header(HttpHeaders.Accept, "application/json")

        // The JSON content type is set only when there is a body to send.
        if (body != null) {
            header(HttpHeaders.ContentType, "application/json")
            this.body = body
        }

        timeout(TimeoutConfigurer(timeout))
    }

    val statement = httpClient.request<HttpStatement>(request)
    // Ktor keeps the response open only inside the execute block, so the handler has to consume
    // the body there.
    statement.execute { dvrClient.StatusResponseHandler(moshi, verb, uri) { callback?.invoke() }(it) }
} catch (throwable: Throwable) {
    withContext(Dispatchers.Main) {
        dvrClient.StatusFailureHandler(throwable) { callback?.invoke() }()
    }
}
