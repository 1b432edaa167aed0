package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.log
import e.a.a.e.b
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.ResponseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Handles errors from fetchPin(). */
internal class FetchPinErrorHandler(
    private val error: Throwable,
    private val authenticator: RemotePinAuthenticator
) {
    suspend operator fun invoke() {
        when {
            // 429 is HTTP Too Many Requests; any other ResponseException falls to the else branch.
            error is ResponseException && error.a().i().a0() == 429 -> {
                // Rate limited: log the body's pollInterval if positive, else the default delay
                val body = error.a().b()
                val parsed = NetworkConfig.moshi.c(RateLimitResponse::class.java).b(body)
                // An unparsed body, a missing pollInterval, or a value of zero or less falls back
                // to retryDelay. The chosen delay is only logged and is not passed on.
                val delay = parsed?.pollInterval?.takeIf { it > 0 }
                    ?: authenticator.retryDelay
                authenticator.tag.log("fetchPin: rate_limited: delay=$delay")
                // Authenticator retry and report calls always run on Main.
                withContext(Dispatchers.Main) { authenticator.retryAfterRateLimit() }
            }
            error is HttpRequestTimeoutException -> {
                authenticator.tag.log("fetchPin: timeout: delay=${authenticator.retryDelay}")
                withContext(Dispatchers.Main) { authenticator.retryAfterTimeout() }
            }
            else -> {
                // Any other error is reported on the main thread.
                authenticator.tag.log("fetchPin: error: error=$error")
                withContext(Dispatchers.Main) {
                    authenticator.reportFetchPinError(error)
                }
            }
        }
    }
}
