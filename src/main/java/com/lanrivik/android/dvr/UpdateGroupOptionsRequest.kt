/*
 * Sends a group-options HTTP request through the shared ktor client and passes the streamed
 * response, with the group and callback, to RequestGroupOptions.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any Throwable, including coroutine cancellation, is sent to HandleRequestFailure on the main
 * thread.
 */
internal suspend fun updateGroupOptionsRequest(
    verb: String,
    url: String,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    group: Group,
    callback: () -> Unit
) {
    try {
        // execute keeps the response open only while its lambda runs, so RequestGroupOptions must
        // consume the body inside it.
        NetworkConfig.getHttpClient().request<HttpStatement> {
            // HttpMethod.parse accepts any verb string, producing a custom method for unknown
            // names.
            method = HttpMethod.parse(verb)
            url(url)
            if (acceptHeader) {
                header("Accept", "application/json")
            }
            // Content-Type is set only when a body is sent, so body-less calls carry no JSON
            // header.
            if (body != null) {
                header("Content-Type", "application/json")
                this.body = body
            }
            timeout(TimeoutConfigurer(timeout))
        }.execute { RequestGroupOptions(moshi, verb, uri, group, callback)(it) }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) { HandleRequestFailure(e, group, callback)() }
    }
}
