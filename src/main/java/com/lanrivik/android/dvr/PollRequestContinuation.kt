/*
 * Builds and executes one HTTP request from a verb, URL, optional JSON body and timeout, then
 * streams the response into pollBody. Any failure while building or executing the request, or
 * thrown out of pollBody, goes to deliverPollResult on the Main dispatcher.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pollRequest(
  verb: String,
  fullUrl: String,
  acceptJson: Boolean,
  bodyBytes: ByteArray?,
  timeout: Double,
  useMoshi: Boolean,
  logFullUrl: String,
  callback: (VerifyPinResponse, Throwable?) -> Unit
) {
  try {
    val client = NetworkConfig.httpClient
    val requestBuilder = HttpRequestBuilder()
    requestBuilder.method = HttpMethod.parse(verb)
    requestBuilder.url(fullUrl)
    if (acceptJson) {
      requestBuilder.header("Accept", "application/json")
    }
    if (bodyBytes != null) {
      // The JSON content type is set only when there is a body to send.
      requestBuilder.header("Content-Type", "application/json")
      requestBuilder.body = bodyBytes
    }
    requestBuilder.timeout {
      // The timeout is given in seconds; 2.5 becomes 2500 ms, and anything below a millisecond is
      // truncated.
      requestTimeoutMillis = (timeout * 1000.0).toLong()
    }
    val statement = HttpStatement(requestBuilder, client)
    // The response is read inside this block because HttpStatement.execute releases it when the
    // block returns; logFullUrl, not fullUrl, goes on to error reporting.
    statement.execute { response ->
      pollBody(response, useMoshi, verb, logFullUrl, callback)
    }
  } catch (error: Throwable) {
    withContext(Dispatchers.Main) {
      deliverPollResult(error, callback)
    }
  }
}
