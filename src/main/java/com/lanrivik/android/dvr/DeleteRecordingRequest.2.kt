package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds and runs one request. Any Throwable from building, executing or the fetch handler goes to
 * deleteRecordingFailure on the main thread.
 */
internal suspend fun DvrClient.deleteRecordingRequest(
    verb: String,
    url: String,
    acceptHeader: Boolean,
    body: ByteArray?,
    timeout: Double,
    moshi: Boolean,
    uri: String,
    recording: Recording,
    dvr: DvrClient,
    callback: () -> Unit
) {
    try {
        val client = NetworkConfig.httpClient
        val prepared = client.request<HttpStatement> {
            method = HttpMethod.parse(verb)
            this.url(url)
            // The Accept header is sent only when asked for.
            if (acceptHeader) header(HttpHeaders.Accept, "application/json")

            // Content-Type is set to JSON only when a body is sent.
            body?.let {
                header(HttpHeaders.ContentType, "application/json")
                this.body = it
            }

            this.timeout(TimeoutConfig(timeout))
        }
        prepared.execute(deleteRecordingFetch(moshi, verb, uri, recording, dvr, callback))
    } catch (error: Throwable) {
        withContext(Dispatchers.Main) {
            deleteRecordingFailure(error, recording, dvr, callback)
        }
    }
}
