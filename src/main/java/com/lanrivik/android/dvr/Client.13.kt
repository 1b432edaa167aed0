package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logWarning
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source
import java.util.concurrent.ConcurrentHashMap

open class Client {
    var recordings: ConcurrentHashMap<String, Recording> = ConcurrentHashMap()

    /**
     * One request that fetches an array of recordings and replaces client.recordings with it.
     */
    class UpdateJobRequest(
        private val verb: String,
        private val url: String,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val client: Client,
        private val callback: (() -> Unit)? = null,
    ) {

        class TimeoutConfigurer(private val timeout: Double) {
            fun configureTimeouts(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
                config.connectTimeoutMillis = 5000
                // The timeout is in seconds and is converted to milliseconds; 2.5 becomes 2500.
                // The connect timeout stays fixed at 5000 ms.
                config.socketTimeoutMillis = (timeout * 1000).toLong()
                config.requestTimeoutMillis = (timeout * 1000).toLong()
            }
        }

        suspend operator fun invoke() {
            try {
                val session = NetworkConfig.getHttpClient()
                session.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(this@UpdateJobRequest.url)
                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }
                    // Content-Type is sent only when there is a body to describe.
                    if (this@UpdateJobRequest.body != null) {
                        header("Content-Type", "application/json")
                        body = this@UpdateJobRequest.body
                    }
                    timeout(TimeoutConfigurer(timeout)::configureTimeouts)
                }.apply {
                    // execute releases the response when this block returns, so the body channel
                    // must be fully parsed inside it.
                    execute { response ->
                        val channel = response.receive<ByteReadChannel>()
                        try {
                            // Parsing runs on Dispatchers.IO and the map update on Main. The
                            // callback therefore always runs on Main, on success and on every
                            // caught failure.
                            ParseJobTask(channel, moshi, response, client, callback).run()
                        } catch (e: JsonDataException) {
                            withContext(Dispatchers.Main) {
                                ParseJobTask.ParseErrorLogJob(verb, uri, e, client, callback).run()
                            }
                        } catch (e: JsonParseException) {
                            withContext(Dispatchers.Main) {
                                ParseJobTask.ParseErrorJob(e, client, callback).run()
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    logError(client.tag, e.toString())
                    callback?.invoke()
                }
            }
        }
    }

    class ParseJobTask(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse,
        private val client: Client,
        private val callback: (() -> Unit)?,
    ) {
        suspend fun run() {
            val json = withContext(Dispatchers.IO) { JsonParseJob(channel, moshi, response).run() }
            withContext(Dispatchers.Main) { RecordingsUpdateJob(json, client, callback).run() }
        }

        class JsonParseJob(
            private val channel: ByteReadChannel,
            private val moshi: Boolean,
            private val response: HttpResponse,
        ) {
            fun run(): Array<Recording>? {
                val stream = channel.toInputStream()
                return if (moshi) {
                    NetworkConfig.getMoshi().adapter(Array<Recording>::class.java).fromJson(stream.source().buffer())
                } else {
                    Gson().fromJson(
                        channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
                        Array<Recording>::class.java,
                    )
                }
            }
        }

        class RecordingsUpdateJob(
            private val json: Array<Recording>?,
            private val client: Client,
            private val callback: (() -> Unit)?,
        ) {
            fun run() {
                // A body of JSON null parses to null. The previous recordings are then kept, and
                // the callback still runs.
                if (json == null) {
                    logError(client.tag, "Files error: $json")
                } else {
                    val newRecordings = json!!.associateBy( { it.recording_id }, { it })
                    // The map is replaced rather than cleared and refilled, so readers never see a
                    // half-built set. On a duplicate recording_id, associateBy keeps the last
                    // entry.
                    client.recordings = ConcurrentHashMap(newRecordings)
                }
                callback?.invoke()
            }
        }

        class ParseErrorJob(
            private val e: JsonParseException,
            private val client: Client,
            private val callback: (() -> Unit)?,
        ) {
            fun run() {
                val parseError = ParseError(e)
                logError(client.tag, "Files error: $parseError")
                callback?.invoke()
            }
        }

        class ParseErrorLogJob(
            private val verb: String,
            private val uri: String,
            private val e: JsonDataException,
            private val client: Client,
            private val callback: (() -> Unit)?,
        ) {
            fun run() {
                logWarning("HTTP", "parse error during $verb $uri", e)
                val parseError = e
                logError(client.tag, "Files error: $parseError")
                callback?.invoke()
            }
        }
    }

    private val tag = ""
}
