/*
 * Builds an HTTP request with Ktor from the given verb and URL, sends it, and hands the response
 * to makeGsonRequest with the callback. Any failure while building, sending or handling the
 * request reaches the callback as an error on the main dispatcher.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig.getHttpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PostChannelStateCoroutine(verb: String, url: Ref.ObjectRef<String>, acceptHeader: Boolean, body: ByteArray?, timeout: Double, moshi: Boolean, callback: (Any?, Throwable?) -> Unit, uri: String) {
    try {
        val client = getHttpClient()
        val statement = HttpStatement(HttpRequestBuilder().apply {
            // HttpMethod.parse maps a known verb name to its constant and wraps any other string
            // as a custom method.
            method = HttpMethod.parse(verb)
            url(url.element)

            if (acceptHeader) {
                header("Accept", "application/json")
            }
            // The JSON Content-Type header is only added when there is a body to send.
            if (body != null) {
                header("Content-Type", "application/json")
                this.body = body
            }

            timeout(TimeoutConfigBlock(timeout))
        }, client)
        // The response is only readable inside this block, so it is handled here.
        statement.execute { it.makeGsonRequest(moshi, callback, verb, uri) }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) { ThrowableCallbackCoroutine(callback, e) }
    }
}
