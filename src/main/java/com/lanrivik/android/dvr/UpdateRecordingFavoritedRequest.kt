/*
 * Sends an HTTP request built from the verb, URL and optional JSON body through the shared Ktor
 * client, then runs the callback on the main thread whether the call completed or threw.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateRecordingFavoritedRequest(
	verb: String,
	url: String,
	acceptHeader: Boolean,
	body: ByteArray?,
	timeout: Double,
	@Suppress("UNUSED_PARAMETER") moshi: Boolean,
	@Suppress("UNUSED_PARAMETER") uri: String,
	@Suppress("UNUSED_PARAMETER") recording: Recording,
	callback: (() -> Unit)?,
) {
	try {
		val client = NetworkConfig.getHttpClient()
		val statement = client.request<HttpStatement> {
			method = HttpMethod.parse(verb)
			this.url(url)
			if (acceptHeader) {
				this.headers.append(HttpHeaders.Accept, "application/json")
			}
			// Content-Type is set only when a body is given, so requests without a body carry no
			// content header.
			if (body != null) {
				this.headers.append(HttpHeaders.ContentType, "application/json")
				this.body = body
			}
			timeout {
				requestTimeoutMillis = 5000
				// The request timeout is fixed at 5000 ms, while connect and socket timeouts come
				// from the argument in seconds, so 2.5 gives 2500 ms.
				connectTimeoutMillis = (timeout * 1000).toLong()
				socketTimeoutMillis = (timeout * 1000).toLong()
			}
		}
		statement.execute {
			withContext(Dispatchers.Main) {
				callback?.also { it.invoke() }
			}
		}
	} catch (e: Throwable) {
		// Any throwable from building or executing the request still delivers the callback on the
		// main thread.
		withContext(Dispatchers.Main) {
			callback?.also { it.invoke() }
		}
	}
}
