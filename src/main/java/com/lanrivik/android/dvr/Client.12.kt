package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.getHttpClient
import com.lanrivik.android.util.getMoshi
import com.lanrivik.android.util.log
import com.lanrivik.android.util.logException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.features.n.b_2
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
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

    class UpdateGroupWatchedRequest(
        private val verb: String,
        private val url: Ref.ObjectRef<String>,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val group: Group,
        private val callback: () -> Unit
    )  {
        suspend fun invokeSuspend() {
            try {
                val client = getHttpClient()
                // Copied to a local because inside the apply block below, `body` refers to the
                // builder's own property.
                val requestBody = body
                val requestBuilder = HttpRequestBuilder().apply {
                    method = HttpMethod.parse(verb)
                    url(this@UpdateGroupWatchedRequest.url.element)
                    if (acceptHeader) header("Accept", "application/json")
                    if (requestBody != null) {
                        header("Content-Type", "application/json")
                        body = requestBody
                    }
                    timeout(TimeoutConfigurator(timeout))
                }

                val statement = client.request<HttpStatement>(requestBuilder)
                // The handler runs while the response is still open, so its body can be streamed
                // instead of loaded whole.
                statement.execute { response ->
                    UpdateGroupWatchedResponse(moshi, verb, uri, group, callback).invokeSuspend(response)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    IgnoreGroupWatchedCancel(e, group, callback).invokeSuspend()
                }
            }
        }
    }

    class ParseJsonBody(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse
    ) : () -> Recording? {

        public override operator fun invoke(): Recording? {
            val stream = channel.toInputStream()
            return if (moshi) {
                getMoshi().adapter(Recording::class.java).fromJson(stream.source().buffer())
            } else {
                val reader = InputStreamReader(
                    channel.toInputStream(),
                    response.charset() ?: Charsets.UTF_8)
                Gson().fromJson(
                    reader.buffered(131072),
                    Recording::class.`java`)
            }
        }
    }

    class ReportJsonDataError(
        private val verb: String,
        private val uri: String,
        private val e: JsonDataException,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        fun invokeSuspend() {
            logException("HTTP", "parse error during $verb $uri", e)
            log(client.tag, "File $id error: $e")
            // The callback runs even after an error, so the caller always hears back.
            callback()
        }
    }

    class RefreshFileCoroutine(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        suspend fun invokeSuspend() {
            // Parsing reads the body with blocking stream calls, so it runs on the IO dispatcher.
            // The result is stored on Main.
            val json = withContext(Dispatchers.IO) {
                ParseJsonBody(channel, moshi, response).invoke()
            }

            withContext(Dispatchers.Main) {
                StoreRecordingCoroutine(json, client, id, callback).invokeSuspend()
            }
        }
    }

    class TimeoutConfigurator(private val timeout: Double) : (b_2) -> Unit {
        override operator fun invoke(timeoutConfig: b_2) {
            configureTimeout(timeoutConfig)
        }
        private fun configureTimeout(timeoutConfig: b_2) {
            // The timeout arrives in seconds. For example, 2.5 becomes 2500 ms. Fractions below a
            // millisecond are truncated.
            val timeout = (timeout * 1000).toLong()
            with(timeoutConfig) {
                // This first setting is fixed at 5000 ms whatever the timeout is. The two after it
                // take the converted value.
                i(5000L
                )
                j(timeout
                )
                k(timeout
                )
            }
        }
    }

    class StoreRecordingCoroutine(
        private val json: Recording?,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        fun invokeSuspend() {
            // A null parse result, such as a JSON `null` body, is only logged. The callback still
            // runs.
            if (json == null) {
                log(client.tag, "File $id error: $json")
            } else {
                val recordingMap = client.recordingMap
                val recording = recordingMap.get(json.getRecordingId())
                // A recording that is already known is updated in place, so the existing object
                // stays in the map. Only new ids get inserted.
                if (recording == null) {
                    recordingMap.put(json.getRecordingId(), json)
                } else {
                    recording.copyFrom(json)
                }
            }
            callback()
        }
    }

    class ReportParseError(
        private val e: JsonParseException,
        private val client: Client,
        private val id: String,
        private val callback: () -> Unit
    ) {
        fun invokeSuspend() {
            val parseError = ParseError(e)
            log(client.tag, "File $id error: $parseError")
            callback()
        }
    }

}
