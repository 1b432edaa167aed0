package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import http.client.api.statement.ApiResponse
import io.ktor.client.call.receive
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class RefreshJobsRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)? = null
) {

    suspend operator fun invoke(resp: ApiResponse) {
        // Outside the try: a failure receiving the body reaches the caller unlogged, without the
        // callback.
        val channel = resp.call.receive<ByteReadChannel>()

        try {
            withContext(Dispatchers.Default) {
                // Blocking stream parsing runs on IO; the result is applied on Main.
                val jobs = withContext(Dispatchers.IO) {
                    parseJobs(channel, resp)
                }

                withContext(Dispatchers.Main) {
                    applyJobs(jobs)
                }
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                logException("HTTP", "parse error during $verb $uri", e)
                logError(client.tag, "Jobs error: $e")
                callback?.invoke()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                logError(client.tag, "Jobs error: ${ParseError(e)}")
                callback?.invoke()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                logError(client.tag, "Jobs error: $e")
                callback?.invoke()
            }
        }
    }

    private fun parseJobs(channel: ByteReadChannel, resp: ApiResponse): Array<Job>? {
        val stream = channel.toInputStream()
        return if (moshi) {
            NetworkConfig.moshi.adapter(Array<Job>::class.java)
                .fromJson(stream.source().buffer())
        } else {
            Gson()
                .fromJson(
                    channel.toInputStream().reader(charset = (resp.charset()
                        ?: Charsets.UTF_8)).buffered(131072),
                    Array<Job>::class.java
                )
        }
    }

    private fun applyJobs(jobs: Array<Job>?) {
        // A null parse result keeps the previous jobMap.
        if (jobs == null) {
            logError(client.tag, "Jobs error: $jobs")
        } else {
            // Replaces the whole map; with duplicate jobIds the last job wins.
            client.jobMap = jobs.map { it.jobId to it }
                .toMap()
                .let { ConcurrentHashMap(it) }
        }
        callback?.invoke()
    }
}
