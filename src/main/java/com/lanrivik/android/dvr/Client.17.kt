package com.lanrivik.android.dvr

import android.util.Log
import com.lanrivik.android.util.httpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Client {
    /**
     * The timeout is in seconds and uri is used only in the failure message; callback runs on the
     * main thread and only after a 2xx response.
     */
    suspend fun UpdateRecordingWatchedRequest(verb: String, url: String, body: ByteArray?, acceptHeader: Boolean, timeout: Double, moshi: Boolean, uri: String, recording: Recording, callback: () -> Unit) {
        try {
            httpClient.request<HttpStatement> {
                method = HttpMethod.parse(verb)
                url(url)

                if (acceptHeader) {
                    header("Accept", "application/json")
                }

                body?.let {
                    header("Content-Type", "application/json")
                    this.body = it
                }

                timeout {
                    // toLong truncates, so 1.5 seconds becomes 1500 ms and 0.0009 becomes 0.
                    requestTimeoutMillis = (timeout * 1000).toLong()
                }
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    // This throw lands in the catch below, so a non-2xx status skips the callback
                    // and is only logged.
                    throw IllegalStateException("$verb $uri failed: ${response.status}")
                }
                withContext(Dispatchers.Main) {
                    callback()
                }
            }
        } catch (error: Throwable) {
            // Every failure, including timeouts, ends here; nothing is rethrown to the caller.
            withContext(Dispatchers.Main) {
                Log.e("Client", "Failed to update watched state of $recording", error)
            }
        }
    }
}
