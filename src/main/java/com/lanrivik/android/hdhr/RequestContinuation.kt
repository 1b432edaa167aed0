/*
 * Sends one HTTP request with the Ktor client and passes the response to ResponseParser. The URL
 * is read from its Ref holder only when invoke runs. Any exception from building or executing the
 * request, or from reading the response, is handed to ErrorCallback on the main dispatcher.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.features.timeout
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestContinuation(
	private val verb: String,
	private val url: Ref.ObjectRef<String>,
	private val acceptHeader: Boolean,
	private val body: ByteArray?,
	private val timeout: Double,
	private val moshi: Boolean,
	private val uri: String,
	private val callback: (() -> Unit)?,
) {
	suspend operator fun invoke() {
		try {
			val httpClient = NetworkConfig.httpClient
			val requestBuilder = HttpRequestBuilder()
			requestBuilder.method = HttpMethod.parse(verb)
			// url.element is read at call time, so a change to the holder made before invoke runs
			// still takes effect.
			requestBuilder.url(url.element)
			if (acceptHeader) {
				requestBuilder.headers.append("Accept", "application/json")
			}

			if (body != null) {
				requestBuilder.headers.append("Content-Type", "application/json")
				requestBuilder.body = body
			}

			requestBuilder.timeout {
				// timeout is in milliseconds and toLong drops the fraction, so 2500.9 becomes
				// 2500.
				requestTimeoutMillis = timeout.toLong()
			}

			HttpStatement(requestBuilder, httpClient).execute { response ->
				ResponseParser(moshi, verb, uri, callback)(response)
			}
		} catch (t: Throwable) {
			// ResponseParser reads the body before its own try block, so a failure there arrives
			// here.
			withContext(Dispatchers.Main) {
				ErrorCallback(t, callback)()
			}
		}
	}
}
