package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.HttpTimeout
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

/**
 * Returns a lambda rather than running the body, so nothing is logged and the callback is not
 * called until the result is invoked.
 */
private fun JsonDataException.wait(verb: String, uri: String, callback: (() -> Unit)?) = {
    logError("HTTP", "parse error during $verb $uri", this)
    callback?.invoke()
}

private fun JsonParseException.wait(callback: (() -> Unit)?) = {
    ParseError(this)
    callback?.invoke()
}

private fun Throwable.addCallback(callback: (() -> Unit)?) = {
    callback?.invoke()
}

// Fixed connect timeout; request and socket timeouts follow the given seconds.
private class TimeoutConfigurator(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(p1: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        p1.connectTimeoutMillis = 5000L

        // Seconds become milliseconds, e.g. a timeout of 2.5 gives 2500 ms for both the request
        // and socket timeouts.
        p1.requestTimeoutMillis = (timeout * 1000L).toLong()
        p1.socketTimeoutMillis = (timeout * 1000L).toLong()
    }
}

// Parses the response body as a JSON map, with Moshi or with Gson.
private class ParseJsonBody(private val channel: ByteReadChannel, private val moshi: Boolean, private val it: HttpResponse) {
    suspend operator fun invoke(): Map<String, Any>? {
        val stream = channel.toInputStream()
        @Suppress("UNCHECKED_CAST")
        return if (moshi) {
            NetworkConfig.moshi.adapter(Map::class.java).fromJson(stream.source().buffer())
        } else {
            // Decodes with the response charset, falling back to UTF-8, through a 131072-character
            // buffer.
            Gson().fromJson(channel.toInputStream().reader(it.charset() ?: Charsets.UTF_8).buffered(131072), Map::class.java)
        } as Map<String, Any>?
    }
}

private class DeliverJsonCallback(private val json: Any?, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        @Suppress("UNCHECKED_CAST")
        json as Map<String, Any>?
        callback?.invoke()
    }
}

internal class GsonRequestCoroutine2(private val verb: String, private val url: Ref.ObjectRef<String>, private val acceptHeader: Boolean, private val body: ByteArray?, private val timeout: Double, private val moshi: Boolean, private val uri: String, private val callback: (() -> Unit)?) {
    suspend fun run() {
        try {
            val client = NetworkConfig.httpClient
            val response = client.request<HttpStatement>(HttpRequestBuilder().apply {
                method = HttpMethod.parse(verb)
                // The URL is read from the shared reference when the request is built, not when
                // this object is created.
                url(this@GsonRequestCoroutine2.url.element)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                // Content-Type is sent only when there is a body.
                if (this@GsonRequestCoroutine2.body != null) {
                    header("Content-Type", "application/json")
                    this.body = this@GsonRequestCoroutine2.body
                }
                timeout(TimeoutConfigurator(this@GsonRequestCoroutine2.timeout))
            })
            // The body channel is read inside execute, while the response is still open.
            response.execute { GsonResponseCoroutine2(moshi, verb, uri, callback).invoke(it) }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                e.addCallback(callback).invoke()
            }
        }
    }

}

private class GsonResponseCoroutine2(private val moshi: Boolean, private val verb: String, private val uri: String, private val callback: (() -> Unit)?) {
    suspend operator fun invoke(response: HttpResponse) {
        // A failure here is outside this try, so the catch in run handles it.
        val channel = response.receive<ByteReadChannel>()
        try {
            coroutineScope {
                // Parsing runs on the IO dispatcher. The callback runs on the main thread.
                val json = withContext(Dispatchers.IO) {
                    ParseJsonBody(channel, moshi, response).invoke()
                }
                withContext(Dispatchers.Main) {
                    DeliverJsonCallback(json, callback).invoke()
                }
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                e.wait(verb, uri, callback).invoke()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                e.wait(callback).invoke()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                e.addCallback(callback).invoke()
            }
        }
    }
}
