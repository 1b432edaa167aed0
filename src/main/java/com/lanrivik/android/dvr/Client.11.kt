package com.lanrivik.android.dvr

import com.lanrivik.android.util.httpClient
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.makeGsonRequest
import com.lanrivik.android.util.moshiInstance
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

class Client(private val scope: Scope) {

    private val tag by lazy {
        this::class.java.simpleName
    }

    fun refreshDevices(callback: (List<Device>?) -> Unit) {
        makeRequest<List<Device>>("GET", "/api/v1/devices") { devices, e ->
            if (e != null) logError(tag, "Devices error: " + e)
            callback(devices)
        }
    }

    fun getGroup(id: String, callback: (Group?) -> Unit) {
        makeGsonRequest<Group>("GET", "/api/v1/groups/${id}", callback = callback)
    }

    // Runs the request in the background; the parsed body or the error goes to completion on the main thread.
    private inline fun <reified T : Any> makeRequest(
        verb: String,
        uri: String,
        body: ByteArray? = null,
        timeout: Double = 3.0,
        acceptHeader: Boolean = true,
        moshi: Boolean = true,
        crossinline completion: (T?, Throwable?) -> Unit
    )
    {
        var url = uri
        GlobalScope.launch {
            try {
                httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    this.url(url)
                    if (acceptHeader) header("Accept", "application/json")
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    this.timeout {
                        // The timeout is given in seconds, so the default 3.0 becomes 3000 ms for
                        // both the whole request and socket inactivity.
                        this.requestTimeoutMillis = (timeout * 1000).toLong()
                        this.socketTimeoutMillis = (timeout * 1000).toLong()
                    }
                }.execute { response ->
                    val channel = response.receive<ByteReadChannel>()
                    // Parsing happens inside execute because the response is only open within this
                    // block, so the channel must be read before it returns.
                    try {
                        // Blocking stream parsing runs on the IO dispatcher, and completion is
                        // always invoked on Main.
                        withContext(Dispatchers.IO) {
                            val result = if (moshi) {
                                moshiInstance.adapter(T::class.java).fromJson(channel.toInputStream().source().buffer())
                            } else {
                                // Uses the response charset, falling back to UTF-8, with a
                                // 131072-byte (128 KiB) read buffer.
                                Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), T::class.java)
                            }
                            withContext(Dispatchers.Main) {
                                completion(result, null)
                            }
                        }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError(tag, "Invalid JSON for $verb $uri: " + e)
                            completion(null, e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) {
                            completion(null, e)
                        }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) {
                            completion(null, e)
                        }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    completion(null, e)
                }
            }
        }
    }
}
