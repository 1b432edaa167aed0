/*
 * Sends one HTTP request with the ktor client and hands the streamed response to
 * ChannelsResponseCoroutine. Any Throwable from building the request, sending it, or escaping the
 * response step is caught here. Such failures go to ChannelsRequestFailureHandler on the main
 * dispatcher, which empties the device's channels and invokes the callback.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig.getHttpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GsonRequestCoroutine(
        private val verb: String,
        private val url: String,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val device: Device,
        private val callback: (() -> Unit)?
) {
    suspend fun run() {
        try {
            val client = getHttpClient()
            val request = HttpRequestBuilder()
                    .apply {
                        // HttpMethod.parse accepts any verb string, so an unknown verb yields a
                        // custom method instead of failing.
                        method = HttpMethod.parse(verb)

                        url(this@GsonRequestCoroutine.url)

                        if (acceptHeader) {
                            header("Accept", "application/json")
                        }

                        // Content-Type and body are set only when the body is non-null, so a
                        // bodiless request sends neither.
                        if (this@GsonRequestCoroutine.body != null) {
                            header("Content-Type", "application/json")

                            body = this@GsonRequestCoroutine.body
                        }

                        timeout(TimeoutConfig(timeout))
                    }

            // The response is handled inside the execute block, because the streamed body can only
            // be read until that block returns.
            client.request<HttpStatement>(request).execute { response ->
                ChannelsResponseCoroutine(
                        moshi,
                        verb,
                        uri,
                        device,
                        callback
                ).run(response)
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                ChannelsRequestFailureHandler(e, device, callback).run()
            }
        }
    }
}
