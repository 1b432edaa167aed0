package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.httpClient
import com.lanrivik.android.util.log
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.moshi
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

    private val tag = javaClass.simpleName
    private var recordings = mapOf<String, Recording>()

    fun setInfo(info: Info) {
        // Replaces the whole map rather than merging it, so ids missing from the new info
        // disappear. When two recordings share an id, the later one wins.
        this.recordings = info.recordings.associateBy { k -> k.id }
    }

    fun getRecording(id: String): Recording? {
        return this.recordings[id]
    }

    fun updateRecordingPlaybackTime(recording: Recording, verb: String, url: String, body: ByteArray?, timeoutSeconds: Double, useMoshi: Boolean) {
        val requestUrl = url
        // The parsed Recording is ignored, and failures are only logged. This call never updates
        // the recordings map.
        val onResult = { _: Recording?, error: Throwable? ->
            if (error != null) log("HTTP", "playback time update failed for ${recording.id}: $error")
        }
        // GlobalScope is not tied to any lifecycle, so the request keeps running after the caller
        // goes away.
        GlobalScope.launch {
            try {
                val statement = httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(requestUrl)
                    header("Accept", "application/json")
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    timeout {
                        // The connect timeout stays fixed at 5 s, whatever timeoutSeconds is.
                        connectTimeoutMillis = 5000L
                        // Fractional seconds are truncated to whole milliseconds, so 2.5 gives
                        // 2500 ms and 0.0004 gives 0.
                        requestTimeoutMillis = (timeoutSeconds * 1000).toLong()
                        socketTimeoutMillis = (timeoutSeconds * 1000).toLong()
                    }
                }
                // The body must be read inside this block, because the response is released once
                // the block returns.
                statement.execute { response ->
                    try {
                        val channel = response.receive<ByteReadChannel>()
                        // Parsing runs on the IO dispatcher, the result is delivered on the main thread.
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (useMoshi) {
                                moshi.adapter(Recording::class.java).fromJson(stream.source().buffer())
                            } else {
                                val reader = channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8)
                                // The text is decoded with the response charset, or UTF-8 when
                                // none is declared. The 131072-character buffer is 128 × 1024.
                                Gson().fromJson(reader.buffered(131072), Recording::class.java)
                            }
                        }
                        withContext(Dispatchers.Main) { onResult(json, null) }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError("HTTP", "parse error during $verb $url", e)
                            onResult(null, e)
                        }
                    } catch (e: JsonParseException) {
                        // Gson failures are wrapped in Volley's ParseError. Moshi data errors
                        // above are logged and passed on unwrapped.
                        withContext(Dispatchers.Main) { onResult(null, ParseError(e)) }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) { onResult(null, e) }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) { onResult(null, e) }
            }
        }
    }

    fun refreshInfo(url: String, timeoutSeconds: Double, useMoshi: Boolean, callback: () -> Unit) {
        val verb = "GET"
        val requestUrl = url
        // The callback runs exactly once on the main thread, on success and on failure alike. On
        // failure the previous recordings map is kept.
        val onResult = { info: Info?, error: Throwable? ->
            if (info == null) {
                log(tag, "Info error: $error")
            } else {
                setInfo(info)
            }
            callback()
        }
        GlobalScope.launch {
            try {
                val statement = httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(requestUrl)
                    header("Accept", "application/json")
                    timeout {
                        connectTimeoutMillis = 5000L
                        requestTimeoutMillis = (timeoutSeconds * 1000).toLong()
                        socketTimeoutMillis = (timeoutSeconds * 1000).toLong()
                    }
                }
                statement.execute { response ->
                    try {
                        val channel = response.receive<ByteReadChannel>()
                        // Parsing runs on the IO dispatcher, the result is delivered on the main thread.
                        val json = withContext(Dispatchers.IO) {
                            val stream = channel.toInputStream()
                            if (useMoshi) {
                                // A JSON body of literal null parses to null without throwing,
                                // which arrives as (null, null) and is logged as an error with a
                                // null cause.
                                moshi.adapter(Info::class.java).fromJson(stream.source().buffer())
                            } else {
                                val reader = channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8)
                                Gson().fromJson(reader.buffered(131072), Info::class.java)
                            }
                        }
                        withContext(Dispatchers.Main) { onResult(json, null) }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError("HTTP", "parse error during $verb $url", e)
                            onResult(null, e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) { onResult(null, ParseError(e)) }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) { onResult(null, e) }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) { onResult(null, e) }
            }
        }
    }
}
