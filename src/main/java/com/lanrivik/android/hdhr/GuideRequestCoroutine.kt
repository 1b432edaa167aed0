/*
 * Builds the guide HTTP request and runs it with the client from NetworkConfig, handing the
 * response to GuideBodyContinuation. Any throwable during setup or execution goes to
 * GuideErrorCoroutine on the Main dispatcher.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GuideRequestCoroutine(verb: String, url: String, acceptHeader: Boolean, body: ByteArray?, timeout: Double, moshi: Boolean, uri: String, callback: (() -> Unit)?) {
	try {
		val client = NetworkConfig.getHttpClient()
		val builder = HttpRequestBuilder().apply {
			method = HttpMethod.parse(verb)
			url(url)
			if (acceptHeader) {
				header("Accept", "application/json")
			}

			// With a null body, neither a body nor a Content-Type header is sent.
			if (body != null) {
				header("Content-Type", "application/json")
				this.body = body
			}

			timeout(TimeoutConfig(timeout))
		}

		// The response is read inside execute's block because the response is only usable within
		// that block.
		HttpStatement(builder, client).execute { GuideBodyContinuation(it, moshi, verb, uri, callback) }
	} catch (t: Throwable) {
		withContext(Dispatchers.Main) {
			GuideErrorCoroutine(t, callback)
		}
	}
}
