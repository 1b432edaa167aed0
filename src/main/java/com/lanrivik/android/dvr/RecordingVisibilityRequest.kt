/*
 * Sends one recording-visibility HTTP request with Ktor and routes the outcome back to the caller.
 * The request is built from the verb, the URL held in a shared reference, an optional JSON body
 * and a timeout. The response goes to RecordingVisibilityBodyHandler, while any thrown error is
 * passed to EmptyThrowableHandler on the main dispatcher, and both paths receive the recording and
 * the callback.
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
import kotlin.jvm.internal.Ref

private class RecordingVisibilityRequest(
    private val verb: String,
    private val url: Ref.ObjectRef<String>,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val recording: Recording,
    private val callback: () -> Unit
) {

    suspend fun invokeSuspend() {
        try {
            val httpClient = NetworkConfig.httpClient
            HttpStatement(HttpRequestBuilder().apply {
                method = HttpMethod.parse(verb)
                // The URL is read from the reference when the request is built, so the value set
                // before invokeSuspend runs is the one used.
                url(this@RecordingVisibilityRequest.url.element)
                if (acceptHeader) header("Accept", "application/json")
                // When a body is present it is sent as JSON with a matching Content-Type; a null
                // body sends neither a body nor that header.
                this@RecordingVisibilityRequest.body?.let {
                    header("Content-Type", "application/json")
                    this.body = it
                }
                // TimeoutConfigurer applies the timeout value to this request's timeout settings.
                timeout { TimeoutConfigurer(this@RecordingVisibilityRequest.timeout).applyTimeouts(this) }
            }, httpClient).execute { RecordingVisibilityBodyHandler(moshi, verb, uri, recording, callback)(it) }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                EmptyThrowableHandler(e, recording = recording, callback = callback).invoke()
            }
        }
    }
}
