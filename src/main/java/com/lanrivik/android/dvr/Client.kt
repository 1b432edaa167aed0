package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.log
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Client {

    /** Update rule. */
    private suspend fun updateRuleRequest(
        verb: String, url: String, acceptHeader: Boolean, body: ByteArray?,
        timeout: Double, useMoshi: Boolean, uri: String, callback: (() -> Unit)?
    ) {
        try {
            val client = NetworkConfig.getHttpClient()

            val statement = client.request<HttpStatement> {

                method = HttpMethod.parse(verb)
                url(url)

                // Decodable
                if (acceptHeader) header("Accept", "application/json")

                // Encodable
                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }

                // Timeout to fetch each request
                timeout {
                    connectTimeoutMillis = 5000
                    // The timeout is in seconds and converted to milliseconds, e.g. 2.5 → 2500.
                    // Connecting is capped at 5000 ms whatever the timeout is.
                    requestTimeoutMillis = (timeout * 1000).toLong()
                    socketTimeoutMillis = (timeout * 1000).toLong()
                }
            }

            // The body channel is readable only inside this block, so parsing must finish here
            // before the response is released.
            statement.execute { response ->
                val channel = response.receive<ByteReadChannel>()

                try {
                    // Parsing runs on Dispatchers.Default so a large body does not block the
                    // caller's thread.
                    withContext(Dispatchers.Default) {
                        parseUpdateRuleBody(channel, useMoshi, response, callback)
                    }

                } catch (e: JsonDataException) { // Moshi
                    // Every failure path logs and then invokes the callback on the main thread.
                    // Only this Moshi path includes the verb and uri in the message.
                    withContext(Dispatchers.Main) {
                        val errString = "Rule update error ($verb $uri): $e"
                        log(tag, errString)
                        callback?.invoke()
                    }

                } catch (e: JsonParseException) { // Gson
                    withContext(Dispatchers.Main) {
                        val error = ParseError(e)
                        val errString = "Rule update error: $error"
                        log(tag, errString)
                        callback?.invoke()
                    }

                } catch (throwable: Throwable) {
                    withContext(Dispatchers.Main) {
                        val errString = "Rule update error: $throwable"
                        log(tag, errString)
                        callback?.invoke()
                    }
                }
            }

        } catch (throwable: Throwable) {
            // Errors raised while building or sending the request end here.
            withContext(Dispatchers.Main) {
                val errString = "Rule update error: $throwable"
                log(tag, errString)
                callback?.invoke()
            }
        }
    }
}
