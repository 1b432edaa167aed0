package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.showToast
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class Client {

    private class TimeoutConfigurator(val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
        override fun invoke(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
            with(timeout) {
                // Connecting is limited to 5 seconds whatever timeout the caller asks for.
                connectTimeoutMillis = 5000

                // Timeout is in seconds; request and socket both get it in milliseconds, e.g. 2.5
                // becomes 2500, and fractions below a millisecond are truncated by toLong.
                val timeoutMs = (this@TimeoutConfigurator.timeout * 1000).toLong()
                requestTimeoutMillis = timeoutMs
                socketTimeoutMillis = timeoutMs
            }
        }
    }

    private class UpdateGroupFavoritedRequest(private val verb: String,
                                              private val url: Ref.ObjectRef<String>,
                                              private val acceptHeader: Boolean,
                                              private val body: ByteArray?,
                                              private val timeout: Double,
                                              private val moshi: Boolean,
                                              private val uri: String,
                                              private val group: Group,
                                              private val callback: () -> Unit) {
        suspend operator fun invoke() {
            try {
                val httpClient = NetworkConfig.getHttpClient()
                val statement =
                    httpClient.request<HttpStatement> {
                        method = HttpMethod.parse(verb)
                        // The URL is read from the ref when the request is built, so it uses
                        // whatever value the ref holds at that moment.
                        url(this@UpdateGroupFavoritedRequest.url.element)
                        if (acceptHeader)
                            header("Accept", "application/json")
                        // Content-Type is sent only when there is a body.
                        if (this@UpdateGroupFavoritedRequest.body != null) {
                            header("Content-Type", "application/json")
                            this.body = this@UpdateGroupFavoritedRequest.body
                        }
                        timeout(TimeoutConfigurator(timeout))
                    }

                // The response is only readable inside this block, so the success handler must
                // consume the body before it returns.
                statement.execute { response ->
                    FavoritedSuccessCoroutine(moshi, verb, uri, group, callback).invoke(response)
                }
            } catch (e: Throwable) {
                // Any throwable, including one from the success handler, is reported on the main
                // thread.
                withContext(Dispatchers.Main) {
                    FavoritedFailureCoroutine(e, group, callback).invoke()
                }
            }
        }
    }

    /**
     * Picks Moshi or Gson by the flag; runs on the IO dispatcher.
     */
    private class ChannelCollectionsParser(private val channel: ByteReadChannel,
                                           private val moshi: Boolean,
                                           private val response: HttpResponse) {
        operator fun invoke(): Array<ChannelCollection>? {
            val stream = channel.toInputStream()
            // A body of JSON null makes either parser return null, which the result step reports
            // as an error.
            return if (moshi) {
                NetworkConfig.getMoshi().adapter(Array<ChannelCollection>::class.java).fromJson(stream.source().buffer())
            } else {
                val gson = Gson()
                // Fall back to UTF-8 when the response names no charset
                val reader = InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8)
                // 131072 is a 128 KiB read buffer.
                gson.fromJson(reader.buffered(131072), Array<ChannelCollection>::class.java)
            }
        }
    }

    private inner class ChannelCollectionsLoader(private val channel: ByteReadChannel,
                                                 private val moshi: Boolean,
                                                 private val response: HttpResponse,
                                                 private val callback: () -> Unit) {
        suspend operator fun invoke() {
            // Parse off the main thread, then hand the result to the main thread
            val json = withContext(Dispatchers.IO) {
                ChannelCollectionsParser(channel, moshi, response).invoke()
            }
            withContext(Dispatchers.Main) {
                ChannelCollectionsResult(json, callback).invoke()
            }
        }
    }

    private inner class ChannelCollectionsResult(private val json: Any?,
                                                 private val callback: () -> Unit) {
        @Suppress("UNCHECKED_CAST")
        operator fun invoke() {
            val collections = json as Array<ChannelCollection>?
            if (collections == null) {
                showToast(context, "Collections error: " + null)
            } else {
                // Keyed by id; if two collections share an id, the later one in the array wins.
                updateChannelCollections(collections.map { it.id to it }.toMap().toMutableMap())
                d.b.a.a.e.d(CollectionsUpdatedEvent(true))
            }
            // The callback runs whether or not parsing produced collections.
            callback()
        }
    }

    private inner class ChannelCollectionsDataError(private val verb: String,
                                                    private val uri: String,
                                                    private val e: JsonDataException,
                                                    private val callback: () -> Unit) {
        operator fun invoke() {
            logError("HTTP", "parse error during $verb $uri", e)
            showToast(context, "Collections error: $e")
            // As on success, the callback still runs after the error is shown.
            callback()
        }
    }

    private inner class ChannelCollectionsParseError(private val e: JsonParseException,
                                                     private val callback: () -> Unit) {
        operator fun invoke() {
            val error = ParseError(e)
            showToast(context, "Collections error: $error")
            // The callback runs after the error toast.
            callback()
        }
    }
}
