/*
 * Builds and runs one HTTP status request to a device with the shared Ktor client and hands the
 * response to StatusResponseReader. The method, headers, body and timeout come from constructor
 * fields. The URL is read from an ObjectRef when the request is built, so whatever value it holds
 * at that moment is used. Any exception that escapes building, sending or reading the request is
 * reported on the main thread by StatusErrorReporter.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StatusRequestLoader(
    private val verb: String,
    private val url: Ref.ObjectRef<String>,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val ip: String,
    private val gate: BusyGate,
    private val count: Ref.IntRef
) {
    suspend operator fun invoke() {
        try {
            val client = NetworkConfig.httpClient
            val builder = HttpRequestBuilder()
            // The verb string is parsed as given, so it must be a method name such as GET or POST.
            builder.method = HttpMethod.parse(verb)
            builder.url(url.element)
            if (acceptHeader) {
                builder.header("Accept", "application/json")
            }
            if (body != null) {
                builder.header("Content-Type", "application/json")
                builder.body = body
            }
            builder.timeout {
                // The timeout is in seconds. For example, 2.5 becomes 2500 ms, and toLong drops
                // any fractional millisecond.
                requestTimeoutMillis = (timeout * 1000).toLong()
            }
            HttpStatement(builder, client).execute { response ->
                StatusResponseReader(moshi, verb, uri, ip, gate, count)(response)
            }
        } catch (exception: Throwable) {
            withContext(Dispatchers.Main) {
                StatusErrorReporter(exception, ip, gate, count)()
            }
        }
    }
}
