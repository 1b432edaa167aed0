package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class Client(private val tag: String) {

    suspend fun refreshRules(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        callback: () -> Unit
    ) {
        try {
            val statement = NetworkConfig.httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }
                // timeout is given in seconds
                timeout {
                    connectTimeoutMillis = 5000L
                    // Timeout is in seconds and converted to milliseconds, so 2.5 gives 2500 ms
                    // for the request and socket limits. The connect limit stays at 5000 ms
                    // whatever is passed.
                    requestTimeoutMillis = (timeout * 1000L).toLong()
                    socketTimeoutMillis = (timeout * 1000L).toLong()
                }
            }
            // The response body is never read. The callback runs on Main when the request
            // completes and also when it fails, so the caller learns only that the call finished.
            statement.execute {
                withContext(Dispatchers.Main) {
                    callback()
                }
            }
        } catch (exception: Throwable) {
            withContext(Dispatchers.Main) {
                callback()
            }
        }
    }

    suspend fun browseGroups(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        uri: String,
        callback: (List<SearchGroup>) -> Unit
    ) {
        // Every failure path still calls the callback with an empty list on Main, so callers get
        // the same result for a network error as for an empty result.
        try {
            val statement = NetworkConfig.httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }
                // timeout is given in seconds
                timeout {
                    connectTimeoutMillis = 5000L
                    requestTimeoutMillis = (timeout * 1000L).toLong()
                    socketTimeoutMillis = (timeout * 1000L).toLong()
                }
            }
            statement.execute { response ->
                try {
                    val channel = response.receive<ByteReadChannel>()
                    coroutineScope {
                        // Parsing blocks, so it runs on the IO dispatcher. Only the callback goes
                        // back to Main.
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (moshi) {
                                NetworkConfig.moshi.adapter(Array<SearchGroup>::class.java)
                                    .fromJson(stream.source().buffer())
                            } else {
                                // If the response declares no charset, it is decoded as UTF-8,
                                // through a 131072-byte (128 KiB) buffer.
                                val reader = channel.toInputStream()
                                    .reader(response.charset() ?: Charsets.UTF_8)
                                    .buffered(131072)
                                Gson().fromJson(reader, Array<SearchGroup>::class.java)
                            }
                        }
                        withContext(Dispatchers.Main) {
                            // A JSON null body parses to null and is passed on as an empty list.
                            callback(json?.toList() ?: emptyList())
                        }
                    }
                } catch (e: JsonDataException) {
                    withContext(Dispatchers.Main) {
                        logError("HTTP", "parse error during $verb $uri", e)
                        logMessage(tag, "Group browse error: $e")
                        callback(emptyList())
                    }
                } catch (e: JsonParseException) {
                    withContext(Dispatchers.Main) {
                        val error = ParseError(e)
                        logMessage(tag, "Group browse error: $error")
                        callback(emptyList())
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        logMessage(tag, "Group browse error: $e")
                        callback(emptyList())
                    }
                }
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                logMessage(tag, "Group browse error: $e")
                callback(emptyList())
            }
        }
    }
}
