package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.log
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

class Client(private val baseURL: String) {
    private val TAG = "Client"

    /**
     * Fetches a Recording array from baseURL + uri off the main thread. The callback runs on the
     * main thread with the array, or with null on failure. timeout is in seconds.
     */
    fun recordings(uri: String, timeout: Double, moshi: Boolean, callback: ((Array<Recording>?) -> Unit)?) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    url(baseURL + uri)
                    this.timeout {
                        connectTimeoutMillis = 5000L
                        // Seconds become truncated milliseconds, so 2.5 gives 2500. Request and
                        // socket limits share this value, while connecting is capped separately at
                        // 5 seconds.
                        requestTimeoutMillis = (timeout * 1000L).toLong()
                        socketTimeoutMillis = (timeout * 1000L).toLong()
                    }
                }.execute {
                    // The body is streamed, not buffered, so it must be fully parsed inside
                    // execute, before the response is released.
                    val channel = it.receive<ByteReadChannel>()
                    withContext(Dispatchers.IO) {
                        // Parse the response body with Moshi or Gson, as requested
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (moshi) {
                                NetworkConfig.getMoshi()
                                    .adapter(Array<Recording>::class.java)
                                    .fromJson(stream.source().buffer())
                            } else {
                                // Falls back to UTF-8 when the response names no charset. 131072
                                // bytes is a 128 KiB read buffer.
                                Gson().fromJson(
                                    channel.toInputStream().reader(it.charset() ?: Charsets.UTF_8).buffered(131072),
                                    Array<Recording>::class.java
                                )
                            }
                        }
                        withContext(Dispatchers.Main) {
                            callback?.invoke(json)
                        }
                    }
                }
            } catch (t: Throwable) {
                // Network, timeout and parse errors all end here and reach the callback as null.
                withContext(Dispatchers.Main) {
                    log(TAG, "Error fetching recordings: $t")
                    callback?.invoke(null)
                }
            }
        }
    }

    /**
     * Sends verb to baseURL + uri with an optional JSON body and parses the reply as a Job. The
     * callback runs on the main thread with the Job, or with null on failure.
     */
    fun createJob(
        verb: String,
        uri: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        callback: ((data: Job?) -> Unit)?
    ) {
        var url = baseURL + uri
        GlobalScope.launch(Dispatchers.IO) {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    this.method = HttpMethod.parse(verb)
                    this.url(url)
                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    this.timeout {
                        connectTimeoutMillis = 5000L
                        requestTimeoutMillis = (timeout * 1000L).toLong()
                        socketTimeoutMillis = (timeout * 1000L).toLong()
                    }
                }.execute { response ->
                    val channel = response.receive<ByteReadChannel>()
                    // Moshi parse failures arrive as JsonDataException and Gson ones as
                    // JsonParseException. Only the Moshi case logs verb and uri. Request failures
                    // fall to the outer catch.
                    try {
                        withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            val job = if (moshi) {
                                NetworkConfig.getMoshi()
                                    .adapter(Job::class.java)
                                    .fromJson(stream.source().buffer())
                            } else {
                                Gson().fromJson(
                                    stream.reader(response.charset() ?: Charsets.UTF_8).buffered(),
                                    Job::class.java
                                )
                            }
                            withContext(Dispatchers.Main) {
                                callback?.invoke(job)
                            }
                        }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            log(TAG, "Job create error: $verb $uri: $e")
                            callback?.invoke(null)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) {
                            log(TAG, "Job create error: $e")
                            callback?.invoke(null)
                        }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) {
                            log(TAG, "Job create error: $e")
                            callback?.invoke(null)
                        }
                    }
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    log(TAG, "Job create error: $t")
                    callback?.invoke(null)
                }
            }
        }
    }
}
