package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.typeInfo
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.client.statement.HttpResponse
import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

internal suspend fun HttpResponse.pingPlaybackRequest(
    moshi: Boolean,
    verb: String,
    uri: String
) {
    // Receiving a raw channel lets parsing stream the body.
    val channel = call.receive(typeInfo<ByteReadChannel>()) as ByteReadChannel
    // Moshi errors are logged with the verb and URI, Gson errors are wrapped, and any other
    // throwable is swallowed.
    try {
        withContext(Dispatchers.Default) {
            pingPlaybackBody(channel, moshi, this@pingPlaybackRequest)
        }
    } catch (e: JsonDataException) {
        logParseError(verb, uri, e)
    } catch (e: JsonParseException) {
        reportVolleyParseError(e)
    } catch (e: Throwable) {
        ignoreChannelError(e)
    }
}

/**
 * Sends a playback ping request built from the given parameters and hands the response
 * to the ping reader; failures are handled on the main thread
 *
 * @param verb the HTTP verb to use for the request
 * @param timeout amount of time to wait for the request to finish, in seconds
 * @param body the body content of the request
 * @param uri the request path, passed on to the response reader
 * @param acceptHeader when true, sets the Accept header to application/json
 */
class PingPlaybackRequest(private val verb: String,
                          private val url: String,
                          private val acceptHeader: Boolean,
                          private val body: ByteArray?,
                          private val timeout: Double,
                          private val moshi: Boolean,
                          private val uri: String) {

    /**
     * Any Throwable from building, sending or reading the response is caught here and handed to
     * IgnoreThrowableCoroutine on the main thread, so nothing propagates to the caller.
     */
    suspend operator fun invoke() {
        try {
            NetworkConfig.getHttpClient()
                    .request<HttpStatement>(HttpRequestBuilder().apply {
                        method = HttpMethod.parse(verb)
                        // Qualified because inside apply the bare name would resolve to the
                        // builder's own url.
                        url(this@PingPlaybackRequest.url)
                        if (acceptHeader) {
                            header(HttpHeaders.Accept, "application/json")
                        }
                        // Content-Type is sent only when there is a body; bodiless requests carry
                        // none.
                        if (null != this@PingPlaybackRequest.body) {
                            header(HttpHeaders.ContentType, "application/json")
                            // Qualified because the bare name would assign the builder's body to
                            // itself.
                            body = this@PingPlaybackRequest.body
                        }
                        // timeout is in seconds here; TimeoutConfigBlock converts it to
                        // milliseconds.
                        timeout(TimeoutConfigBlock(timeout))
                    }).execute { it.pingPlaybackRequest(moshi, verb, uri) }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                ignoreThrowable(e)
            }
        }
    }
}
