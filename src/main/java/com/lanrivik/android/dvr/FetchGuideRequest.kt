/*
 * Builds one HTTP request from the constructor's values, sends it through the shared client in
 * NetworkConfig, and hands the response to GuideResponseReader inside execute. Failures that
 * escape reading, such as connection errors or timeouts, go to GuideErrorReporter on the main
 * dispatcher.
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchGuideRequest(private val verb: String, private val url: Ref.ObjectRef<String>, private val acceptHeader: Boolean, private val body: ByteArray?, private val timeout: Double, private val moshi: Boolean, private val uri: String, private val client: DvrClient, private val callback: (() -> Unit)?, private val at: Long) {

    suspend fun run() {
        try {
            val httpClient = NetworkConfig.httpClient

            val builder = HttpRequestBuilder().run {
                this.method = HttpMethod.parse(verb)
                // The URL is read from the shared reference only when run executes, so any change
                // made to it before then is used.
                this.url(this@FetchGuideRequest.url.element)

                if (acceptHeader) {
                    this.header(HttpHeaders.Accept, "application/json")
                }

                // The body is sent only when present and is always labelled as JSON; with a null
                // body no Content-Type header is set.
                if (this@FetchGuideRequest.body != null) {
                    this.header(HttpHeaders.ContentType, "application/json")
                    this.body = this@FetchGuideRequest.body
                }

                // These timeout settings apply to this request only.
                this.timeout(TimeoutConfig(timeout))

                return@run this
            }

            // execute keeps the response open just for this block, so the reader must consume the
            // body before the block returns.
            httpClient.request<HttpStatement>(builder).execute {
                GuideResponseReader(moshi, verb, uri, client, callback, at).read(it)
            }

        } catch (e: Throwable) {
            // The reporter changes client state and runs the callback, so it is switched to the
            // main dispatcher.
            withContext(Dispatchers.Main) {
                GuideErrorReporter(e, client, callback, at).run()
            }
        }
    }

}
