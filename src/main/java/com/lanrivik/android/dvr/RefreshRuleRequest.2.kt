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
 * Builds and runs one rule request; any failure while building or executing it goes to
 * reportRefreshRuleFailure instead of propagating.
 */
internal suspend fun refreshRuleRequest(
    verb: String,
    url: String,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    client: Client,
    id: String,
    callback: (() -> Unit)?
) {
    try {
        val httpClient = NetworkConfig.getHttpClient()

        // Use the correct ktor request method to create an HttpStatement
        val statement = httpClient.request<HttpStatement> {
            method = HttpMethod.parse(verb)

            url(url)

            // Only set Accept header if requested
            if (acceptHeader) {
                header("Accept", "application/json")
            }

            // Add Content-Type header and Post Data if specified
            if (body != null) {
                header("Content-Type", "application/json")
                this.body = body
            }

            // Tweak the default timeouts
            timeout(TimeoutConfigurator(timeout))
        }

        // Execute the network request
        statement.execute(parseRuleResponse(moshi, verb, uri, client, id, callback))
    } catch (e: Throwable) {
        // Report any failure thrown while building or executing the request on the main thread
        withContext(Dispatchers.Main) {
            // The callback is passed on so the caller is still notified when the request fails.
            reportRefreshRuleFailure(e, client, id, callback)
        }
    }
}
