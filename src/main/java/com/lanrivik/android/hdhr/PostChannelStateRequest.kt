/*
 * Sends one HTTP request through the shared ktor client, built from the given verb, URL, optional
 * JSON body and timeout. It hands the streamed response to PostChannelStateResponseHandler. A
 * throwable that escapes while building, sending or handling the request reaches the callback
 * through PostChannelStateErrorCallback.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

internal class PostChannelStateRequest(private val verb: String,
                              private val url: String,
                              private val acceptHeader: Boolean,
                              private val body: ByteArray?,
                              private val timeout: Double,
                              private val moshi: Boolean,
                              private val callback: ((Array<Channel>?, Throwable?) -> Unit),
                              private val uri: String) {
    suspend fun run() {
        try {
            val client = NetworkConfig.getHttpClient()
            val request = client.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(this@PostChannelStateRequest.url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                // Content-Type is sent only with a body, so a request without a body carries
                // neither the header nor a payload.
                if (this@PostChannelStateRequest.body != null) {
                    header("Content-Type", "application/json")
                    this.body = this@PostChannelStateRequest.body
                }
                timeout { TimeoutConfigurer(this@PostChannelStateRequest.timeout).configure(this) }
            }
            // The response stays open only for this block, so the handler must read the whole body
            // before the block returns.
            request.execute { response ->
                PostChannelStateResponseHandler(moshi = moshi, callback = callback, verb = verb, uri = uri)(response)
            }
        } catch (e: Throwable) {
            PostChannelStateErrorCallback(callback = callback, e = e)()
        }
    }
}
