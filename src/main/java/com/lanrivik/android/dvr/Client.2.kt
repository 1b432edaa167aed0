package com.lanrivik.android.dvr

import com.lanrivik.android.util.httpClient
import com.lanrivik.android.util.logMessage
import com.lanrivik.android.util.makeGsonRequest
import com.lanrivik.android.util.sharedMoshi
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
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class Client {
    private val logTag: String = Client::class.java.name

    var host: String? = null

    // Pause or resume a given rule
    fun updateRulePaused(rule: Rule, paused: Boolean, callback: (() -> Unit)? = null) {
        // Only the Paused field is sent, e.g. paused=true gives {"Paused":true}, so the rule's
        // other fields on the server are not touched.
        val body = "{\"Paused\":$paused}".toByteArray()

        makeRequest<Rule>(
            "PUT",
            "/dvr/rules/${rule.id}",
            body,
            onSuccess = { updated ->
                if (updated != null) {
                    // Only the paused flag is copied back. A null response leaves the rule
                    // unchanged, and the callback runs on success and on error alike.
                    rule.paused = updated.paused
                }
                callback?.invoke()
            },
            onError = { e ->
                logMessage(logTag, "Rule update paused error: $e")
                callback?.invoke()
            }
        )
    }

    // Update a rule
    fun requestUpdateRules(rule: Rule, callback: ((Rule?) -> Unit)?) {
        // With no host set, this returns without calling the callback.
        val host = host ?: return

        val body = sharedMoshi.adapter(Rule::class.java).toJson(rule).toByteArray()

        makeGsonRequest<Rule>(
            "PUT",
            "$host/dvr/rules/${rule.id}",
            body,
            moshi = true,
            onSuccess = { callback?.invoke(it) },
            onError = { callback?.invoke(null) }
        )
    }

    // Perform an HTTP request against the host and deliver the parsed JSON response on the main thread
    private inline fun <reified T> makeRequest(
        verb: String,
        uri: String,
        body: ByteArray? = null,
        timeout: Double = 10.0,
        acceptHeader: Boolean = true,
        moshi: Boolean = true,
        crossinline onSuccess: (T?) -> Unit,
        crossinline onError: (Throwable) -> Unit
    ) {
        var url = uri
        val currentHost = host
        if (currentHost != null) {
            // uri is appended to the host as given. With no host, uri must already be a full URL.
            url = currentHost + uri
        }

        // Runs in GlobalScope, so the request is not cancelled with the caller and the callbacks
        // may fire after the caller is gone.
        GlobalScope.launch {
            try {
                // Build our request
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
                        // timeout is in seconds, so the default 10.0 gives 10000 ms. Connecting
                        // keeps its own fixed 5000 ms.
                        requestTimeoutMillis = (timeout * 1000L).toLong()
                        socketTimeoutMillis = (timeout * 1000L).toLong()
                    }
                }.execute {
                    // Parsing stays inside execute because the response is released when this
                    // block ends.
                    val channel = it.receive<ByteReadChannel>()
                    try {
                        withContext(Dispatchers.Default) {
                            val json = withContext(Dispatchers.IO) {
                                val stream = channel.toInputStream()
                                if (moshi) {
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
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            // Only Moshi data mismatches are logged. Other failures go to onError
                            // unlogged.
                            logMessage(logTag, "Invalid JSON from $verb $uri: $e")
                            onError(e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) {
                            onError(e)
                        }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) {
                            onError(e)
                        }
                    }
                }
            } catch (e: Throwable) {
                // Failures in sending, connecting or timing out land here, still reported on the
                // main thread.
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        }
    }
}
