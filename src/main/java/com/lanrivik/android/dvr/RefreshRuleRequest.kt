package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

internal class RefreshRuleRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit,
) {
    /**
     * Every outcome, a parsed rule or any failure, ends in a handler that runs on the main thread
     * and then invokes callback.
     */
    suspend operator fun invoke(response: HttpResponse) {
        val channel = response.receive<ByteReadChannel>()
        try {
            withContext(Dispatchers.Default) {
                RefreshRuleBodyReader(channel, moshi, response, client, id, callback)()
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                RefreshRuleJsonErrorHandler(verb, uri, e, client, id, callback)()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                RefreshRuleParseErrorHandler(e, client, id, callback)()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                RefreshRuleFailureHandler(e, client, id, callback)()
            }
        }
    }
}

/**
 * Builds and runs one rule request; any failure while building or executing it goes to
 * RefreshRuleFailureHandler instead of propagating.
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
    callback: () -> Unit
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
        statement.execute(RefreshRuleRequest(moshi, verb, uri, client, id, callback)::invoke)
    } catch (e: Throwable) {
        // Report any failure thrown while building or executing the request on the main thread
        withContext(Dispatchers.Main) {
            // The callback is passed on so the caller is still notified when the request fails.
            RefreshRuleFailureHandler(e, client, id, callback)()
        }
    }
}
