/*
 * Fetches the job list over HTTP and installs it on a Client. refreshJobsRequest builds and sends
 * the request, then hands the streamed response to RefreshJobsRequest. RefreshJobsRequest parses a
 * JSON array of Job with Moshi or Gson on the IO dispatcher. On Main, it then replaces client.jobs
 * with a map keyed by jobId. The optional callback runs on Main after a successful update and
 * after each logged failure.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref

class RefreshJobsRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)? = null
) {

    /**
     * Runs inside statement.execute, so the body channel stays readable until parsing finishes;
     * every outcome is logged or applied on Main, followed by the callback.
     */
    suspend operator fun invoke(resp: HttpResponse) {
        val channel = resp.call.receive<ByteReadChannel>()

        try {
            withContext(Dispatchers.Default) {
                // Reading the stream blocks, so parsing runs on the IO dispatcher.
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

    /**
     * Returns null when the body is the JSON literal null; the moshi flag selects the parser.
     */
    private fun parseJobs(channel: ByteReadChannel, resp: HttpResponse): Array<Job>? {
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
        // A null result keeps the previous client.jobs and only logs.
        if (jobs == null) {
            logError(client.tag, "Jobs error: $jobs")
        } else {
            // With duplicate jobIds the last Job wins, so ids [7, 7] yield one entry; the whole
            // map reference is swapped rather than mutated.
            client.jobs = jobs.map { it.jobId to it }
                .toMap()
                .let { ConcurrentHashMap(it) }
        }
        callback?.invoke()
    }
}

// switch to main thread for callback
private suspend fun refreshJobsRequest(
    verb: String,
    url: Ref.ObjectRef<String>,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    client: Client,
    callback: (() -> Unit)?
) {
    try {
        val httpClient = NetworkConfig.getHttpClient()
        val request = HttpRequestBuilder().apply {
            // HttpMethod.parse accepts any verb string, so "GET" maps to the standard method.
            method = HttpMethod.parse(verb)
            url(url.element)
            if (acceptHeader)
                header(HttpHeaders.Accept, "application/json")
            // The JSON Content-Type header is added only when a body is sent.
            if (body != null) {
                header(HttpHeaders.ContentType, "application/json")
                this.body = body
            }
            timeout(TimeoutConfigLambda(timeout))
        }

        val statement = httpClient.request<HttpStatement>(request)

        // The response is handed over inside execute so its body can be streamed before Ktor
        // releases it.
        statement.execute {
            RefreshJobsRequest(moshi, verb, uri, client, callback)(it)
        }

    } catch (ex: Throwable) {
        withContext(Dispatchers.Main) {
            refreshJobsErrorLambda(ex, client, callback)
        }
    }
}
