/*
 * Builds and sends one HTTP request from the constructor's verb, URL, optional JSON body and
 * timeout, then lets DiagnosticsResponseHandler read the response inside execute. Any failure that
 * escapes, including one while reading the body channel, ends in the outer catch.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the diagnostics request and hands the response to DiagnosticsResponseHandler;
// any failure is reported to the callback on the main thread.
internal class SubmitDiagnosticsRequest(
    private val verb: String,
    private val url: Ref.ObjectRef<String>,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val callback: ((Any?, Throwable?) -> Unit)?
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val client = NetworkConfig.getHttpClient()
            val requestVerb = verb
            // The URL is a Ref holder, and its element is read only when the builder block runs.
            val requestUrl = url
            val withAccept = acceptHeader
            val requestBody = body
            val requestTimeout = timeout
            client.request<HttpStatement> {
                method = HttpMethod.parse(requestVerb)
                url(requestUrl.element)
                if (withAccept) {
                    header("Accept", "application/json")
                }
                // Content-Type is set only when a body exists, so a null body sends neither a body
                // nor this header.
                if (requestBody != null) {
                    header("Content-Type", "application/json")
                    this.body = requestBody
                }
                // The Double timeout is handed to TimeoutConfigBlock as this request's timeout
                // setting.
                timeout(TimeoutConfigBlock(requestTimeout))
            }.execute { response ->
                DiagnosticsResponseHandler(moshi, verb, uri, callback).invoke(response)
            }
        } catch (e: Throwable) {
            // The callback then receives a null result paired with the error.
            withContext(Dispatchers.Main) {
                SubmitDiagnosticsErrorCallback(e, callback).invoke(this)
            }
        }
    }
}
