/*
 * Sends one HTTP request through the shared client, built from the given verb, URL, optional
 * Accept header, optional JSON body and a timeout, and hands the response to
 * DeleteRequestCoroutine inside execute. Any throwable, whether from the request or from handling
 * the response, is caught and passed to CompletionHandler on the main dispatcher, together with
 * the client, recording and callback.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DeleteFromTrashContinuation(
    verb: String,
    url: Ref.ObjectRef<String>,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    recording: Recording,
    client: Client,
    callback: () -> Unit
) {
    try {

        NetworkConfig.getHttpClient().request<HttpStatement> {
            method = HttpMethod.parse(verb)
            this.url(url.element)
            if (acceptHeader) header("Accept", "application/json")
            // Content-Type is set only when a body is present, so bodiless requests carry no JSON
            // content type.
            if (body != null) {
                header("Content-Type", "application/json")
                this.body = body
            }
            // Configuration block for the timeout feature
            this.timeout(
                TimeoutConfigurer(timeout)
            )
        }.execute {
            // The response is only usable within this execute block, so all reading of it has to
            // finish here.
            DeleteRequestCoroutine(
                moshi,
                verb,
                uri,
                recording,
                client,
                callback
            ).run(it)
        }
    } catch (e: Throwable) {

        withContext(Dispatchers.Main) {
            CompletionHandler(
                client,
                recording,
                e,
                callback
            ).complete()
        }
    }
}
