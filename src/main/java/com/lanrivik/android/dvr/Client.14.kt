package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logThrowable
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.TypeBase
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.ResponseException
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.readText
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class Client {
    private class TimeoutConfigurer(private val timeout: Double) :
        kotlin.jvm.functions.Function1<HttpTimeout.HttpTimeoutCapabilityConfiguration, kotlin.Unit> {
        override fun invoke(timeoutConfig: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
            with(timeoutConfig) {
                connectTimeoutMillis = 5000L
                // Seconds become milliseconds for both the request and socket limits, so 2.5 gives
                // 2500 ms. Connecting is capped at 5000 ms regardless of the argument.
                requestTimeoutMillis = (timeout * 1000L).toLong()
                socketTimeoutMillis = (timeout * 1000L).toLong()
            }
        }
    }

    // Type tokens for the generic types the HTTP client produces and reads.
    private class GroupResponseType : TypeBase<HttpStatement>()
    private class ChannelResponseType : TypeBase<ByteReadChannel>()

    private suspend fun updateJobSkippedRequest(verb: String, url: Ref.ObjectRef<String>, acceptHeader: Boolean, body: ByteArray?, timeout: Double, moshi: Boolean, uri: String, callback: (() -> Unit)?) {
        try {
            val client = NetworkConfig.httpClient

            val request = HttpRequestBuilder().apply {
                method = HttpMethod.Companion.parse(verb)
                url(url.element)

                if (acceptHeader) header("Accept", "application/json")

                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }

                this.timeout(TimeoutConfigurer(timeout))
            }

            val statement = HttpStatement(request, client)
            statement.execute(JobUpdateRequestCoroutine(moshi, verb, uri, this, callback))
        } catch (e: Throwable) {
            // Any failure while building, sending or parsing ends here, so the callback still runs
            // on the main thread when the update fails.
            withContext(Dispatchers.Main) { ThrowableLogCoroutine(e, this@Client, callback) }
        }
    }

    private fun JobUpdateRequestCoroutine(
        moshi: kotlin.Boolean,
        verb: kotlin.String,
        uri: kotlin.String,
        client: Client,
        callback: (() -> Unit)?
    ): suspend (HttpResponse) -> Unit = { response: HttpResponse ->
        val text = response.readText()
        if (moshi) {
            // The parsed value is discarded. Decoding only checks that the body is JSON, and a
            // failure throws into the catch below, which still runs the callback.
            NetworkConfig.moshi.adapter(Any::class.java)
                .lenient()
                .fromJson(text)
        } else {
            Gson().fromJson(text, Any::class.java)
        }

        withContext(Dispatchers.Main) { callback?.invoke() }
    }

    private fun ThrowableLogCoroutine(
        e: Throwable,
        client: Client,
        callback: (() -> Unit)?
    ) {
        e.printStackTrace()
        callback?.invoke()
    }

    private suspend fun readGroupResponse(
        channel: ByteReadChannel,
        moshi: Boolean,
        response: HttpResponse,
        id: String,
        callback: (() -> Unit)?,
    ) {
        // Decoding reads a blocking stream, so it runs on the IO dispatcher. This function touches
        // the map only on Main afterwards.
        val group: Group? = withContext(Dispatchers.IO) {
            val stream = channel.toInputStream()
            if (moshi) NetworkConfig.moshi.adapter(Group::class.java).fromJson(stream.source().buffer())
            else Gson().fromJson(
                channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
                Group::class.java
            )
        }

        withContext(Dispatchers.Main) {
            if (group == null) {
                logError(tag, "Group $id error: ${null}")
            } else {
                // An existing group is updated in place so holders of that instance see the new
                // data. Only an unknown id stores the decoded instance.
                val g = groupMap[group.id]

                if (g == null) {
                    groupMap[group.id] = group
                } else {
                    g.updateFrom(group)
                }
            }

            callback?.invoke()
        }
    }

    private suspend fun handleJsonDataError(
        verb: String,
        uri: String,
        e: JsonDataException,
        id: String,
        callback: (() -> Unit)?
    ) {
        logThrowable("HTTP", "parse error during $verb $uri", e)

        val error: Throwable = e
        if (error is ResponseException && error.response?.status?.value == 404) {
            val group = groupMap[id]

            if (group != null) {
                // The group is emptied before removal so any holder of the same instance sees no
                // files and zero unwatched.
                group.setFileIds(emptyArray());
                group.setNumUnwatched(0);
            }

            groupMap.remove(id)
        } else {
            logError(tag, "Group $id error: $error")
        }

        callback?.invoke()
    }

    private suspend fun handleJsonParseError(e: JsonParseException, id: String, callback: (() -> Unit)?) {
        val error: Throwable = ParseError(e as Throwable?)

        if (error is ResponseException && error.response?.status?.value == 404) {
            val group = groupMap[id]

            if (group != null) {
                group.setFileIds(emptyArray());
                group.setNumUnwatched(0);
            }

            groupMap.remove(id)
        } else {
            logError(tag, "Group $id error: $error")
        }

        callback?.invoke()
    }
}
