/*
 * Runs an HTTP request in a coroutine and reads the response body as a byte stream. On the IO
 * dispatcher it turns that body into T: as plain text when T is String, otherwise with the shared
 * Moshi instance or a new Gson. The parsed value or any thrown error goes to the caller's callback
 * on the main dispatcher. apiRequest builds on it by adding query parameters, logging, turning the
 * body into Moshi JSON and always choosing Moshi parsing, and it merges both callbacks into one
 * (result, error) callback.
 */
package com.lanrivik.android.util

import android.net.Uri
import com.google.gson.Gson
import com.lanrivik.android.util.moshi as sharedMoshi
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
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

// Perform an HTTP request and deliver the parsed JSON response on the main thread
inline fun <reified T> makeGsonRequest(
    verb: String,
    url: String,
    body: ByteArray? = null,
    timeout: Double = 10.0,
    acceptHeader: Boolean = true,
    moshi: Boolean = false,
    crossinline onSuccess: (T?) -> Unit,
    crossinline onError: (Throwable) -> Unit
) {
    // The caller returns at once, and GlobalScope ties the coroutine to no lifecycle, so callbacks
    // may fire after the caller is gone.
    GlobalScope.launch {
        try {
            httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                if (body != null) {
                    header("Content-Type", "application/json")
                    this.body = body
                }
                timeout {
                    connectTimeoutMillis = 5000L
                    // The timeout is in seconds, so the default of 10.0 becomes 10000 ms for both
                    // the whole request and socket inactivity, while connecting stays capped at
                    // 5000 ms.
                    requestTimeoutMillis = (timeout * 1000L).toLong()
                    socketTimeoutMillis = (timeout * 1000L).toLong()
                }
            }.execute {
                val channel = it.receive<ByteReadChannel>()
                try {
                    withContext(Dispatchers.Default) {
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            // T is reified, so this check runs for each call site; String results
                            // skip JSON parsing and use the response charset, or UTF-8 when none
                            // is given.
                            if (T::class == String::class) {
                                stream.reader(it.charset() ?: Charsets.UTF_8).readText() as T
                            } else if (moshi) {
                                sharedMoshi.adapter(T::class.java).fromJson(stream.source().buffer())
                            } else {
                                Gson().fromJson(
                                    channel.toInputStream().reader(it.charset() ?: Charsets.UTF_8).buffered(131072),
                                    T::class.java
                                )
                            }
                        }
                        withContext(Dispatchers.Main) {
                            onSuccess(json)
                        }
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        onError(e)
                    }
                }
            }
        } catch (e: Throwable) {
            // Catches failures from sending the request or receiving the response, such as
            // connection errors or timeouts.
            withContext(Dispatchers.Main) {
                onError(e)
            }
        }
    }
}

/**
 * The form every request of dvr/Client takes: method is one of methodName's codes (0 GET, 1 POST,
 * 2 PUT, 3 DELETE), body is sent as Moshi JSON, params are added to the query, and the parsed
 * result or the error reaches callback on the main thread. log=false leaves the request unlogged.
 */
internal inline fun <reified T> apiRequest(
    method: Int = 0,
    url: String,
    body: Any? = null,
    params: Map<String, String>? = null,
    timeout: Double = 10.0,
    log: Boolean = true,
    crossinline callback: (T?, Throwable?) -> Unit
) {
    // For example, params {"q" to "a b"} turn ".../items" into ".../items?q=a%20b", because
    // Uri.Builder encodes each value.
    val fullUrl = if (params == null) url else Uri.parse(url).buildUpon()
        .apply { params.forEach { (key, value) -> appendQueryParameter(key, value) } }.build().toString()
    if (log) logDebug("HTTP", "Requesting ${methodName(method)} $fullUrl")
    // Maps go through the general Map adapter rather than their runtime class; a null body leaves
    // json null, so no body and no Content-Type header are sent.
    val json = body?.let { sharedMoshi.adapter<Any>(if (it is Map<*, *>) Map::class.java else it.javaClass).toJson(it).toByteArray() }
    // With moshi = true, any T other than String is parsed by the shared Moshi instance instead of
    // Gson.
    makeGsonRequest<T>(methodName(method), fullUrl, json, timeout, moshi = true,
        onSuccess = { callback(it, null) }, onError = { callback(null, it) })
}
