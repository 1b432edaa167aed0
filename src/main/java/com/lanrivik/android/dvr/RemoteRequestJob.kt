/*
 * Sends one HTTP request to the remote DVR server and hands the open response to
 * ResponseBodyParser, which reports the result through the callback. Any error thrown while
 * building, sending or parsing is passed to RequestFailureReporter on the main thread, so the
 * callback hears of failures too.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteRequestJob(
        val verb: String,
        val url: String,
        val acceptHeader: Boolean,
        val body: ByteArray?,
        val timeout: Double,
        val moshi: Boolean,
        val uri: String,
        val callback: (Boolean, String?) -> Unit,
        val server: String
) {
    suspend fun run() {
        try {
            val cl = NetworkConfig.getHttpClient()
            val rb = HttpRequestBuilder().apply {
                method = HttpMethod.parse(verb)
                // qualified: the builder has its own url and body properties
                this.url(this@RemoteRequestJob.url)

                if (acceptHeader) {
                    this.header(HttpHeaders.Accept, "application/json")
                }

                this@RemoteRequestJob.body?.let {
                    this.header(HttpHeaders.ContentType, "application/json")
                    // Only a non-null body adds the JSON content type and payload; with a null
                    // body neither is sent.
                    this.body = it
                }

                this.timeout {
                    // The timeout is truncated to whole milliseconds, e.g. 2500.9 becomes 2500.
                    this.socketTimeoutMillis = timeout.toLong()
                }
            }

            // Ktor's execute keeps the response open only while this block runs, so the body must
            // be fully read inside it.
            cl.request<HttpStatement>(rb).execute {
                ResponseBodyParser(moshi, verb, uri, callback, server, it).run()
            }
        }
        catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                RequestFailureReporter(e, callback, server).run()
            }
        }
    }
}
