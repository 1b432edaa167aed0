/*
 * Sends the HTTP requests a Device makes and routes each result to a callback. discoverRequest and
 * lineupStatusRequest build a request with statement, run it, parse the response inside the
 * execute block, and switch to Dispatchers.Main to report the result or any thrown error. The
 * refresh, toggle and scan requests instead pass their arguments to request coroutine classes.
 * legacyToggleRequest forwards unchanged to toggleRequest.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.httpClient
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The requests Device sends to a tuner (or, for some, to the DVR or the tuner cloud): each sends
 * [HTTPRequester.Method] to the url with a timeout in seconds and hands the response to the
 * parsing pieces of this package, which call back on the main thread. retryIfLong is the url as
 * logged; sslOverride is not used by any of them.
 */
object HTTPRequester {
    /**
     * statement passes the constant's name to HttpMethod.parse, and the coroutine classes get it
     * as method.name, so each name must be a standard HTTP method.
     */
    enum class Method { GET, POST, PUT }
}

internal suspend fun refreshLineupRequest(method: HTTPRequester.Method, url: String, sslOverride: Boolean, timeout: Double,
                                          device: Device, callback: (() -> Unit)?, retryIfLong: String) =
    GsonRequestCoroutine(method.name, url, true, null, timeout, true, retryIfLong, device, callback).run()

internal suspend fun discoverRequest(method: HTTPRequester.Method, url: String, sslOverride: Boolean, timeout: Double,
                                     device: Device, callback: (() -> Unit)?, retryIfLong: String) {
    try {
        // execute sends the request and keeps the response open only while the block runs, so
        // refreshDiscoverRequest must finish reading it inside the block.
        statement(method, url, timeout).execute { refreshDiscoverRequest(true, method.name, retryIfLong, it, device, callback) }
    } catch (e: Throwable) {
        // Connection failures, timeouts and parse errors all end up here, and the failure is
        // reported on the main thread like a success would be.
        withContext(Dispatchers.Main) { reportRequestFailure(e, device, callback) }
    }
}

@Suppress("UNCHECKED_CAST")
internal suspend fun toggleRequest(method: HTTPRequester.Method, url: String, sslOverride: Boolean, timeout: Double,
                                   callback: (Map<String, Any>?, Throwable?) -> Unit, retryIfLong: String) =
    PostChannelStateCoroutine(method.name, Ref.ObjectRef<String>().apply { element = url }, true, null, timeout, true,
        { json, e -> callback(json as Map<String, Any>?, e) }, retryIfLong)

/**
 * This forwards every argument unchanged, so legacy and current toggles send the same request.
 */
internal suspend fun legacyToggleRequest(method: HTTPRequester.Method, url: String, sslOverride: Boolean, timeout: Double,
                                         callback: (Map<String, Any>?, Throwable?) -> Unit, retryIfLong: String) =
    toggleRequest(method, url, sslOverride, timeout, callback, retryIfLong)

internal suspend fun startScanRequest(method: HTTPRequester.Method, url: String, sslOverride: Boolean, timeout: Double,
                                      callback: (() -> Unit)?, retryIfLong: String) =
    GsonRequestCoroutine2(method.name, Ref.ObjectRef<String>().apply { element = url }, true, null, timeout, true, retryIfLong, callback).run()

internal suspend fun lineupStatusRequest(method: HTTPRequester.Method, url: String, sslOverride: Boolean, timeout: Double,
                                         callback: (LineupStatus?, Throwable?) -> Unit, retryIfLong: String) {
    try {
        statement(method, url, timeout).execute {
            // The body is received and parsed inside execute, before the response is released.
            val status = parseLineupStatus(it.receive(), true, it)
            withContext(Dispatchers.Main) { callback(status, null) }
        }
    } catch (e: Throwable) {
        // Any failure reaches the caller as (null, error), so the callback never gets null for
        // both arguments.
        withContext(Dispatchers.Main) { callback(null, e) }
    }
}

/**
 * This only builds the request. Nothing is sent until execute is called on the returned statement.
 */
private suspend fun statement(method: HTTPRequester.Method, url: String, timeout: Double) =
    httpClient.request<HttpStatement>(url) {
        this.method = HttpMethod.parse(method.name)
        header(HttpHeaders.Accept, "application/json")
        // timeout is in seconds. TimeoutConfig turns it into the client's timeout setting.
        timeout(TimeoutConfig(timeout))
    }
