/*
 * Sorts a fetchPin failure into one of three cases, logs it, and then switches to the main
 * dispatcher to hand it to a RemotePinAuthenticator helper. HTTP 429 goes to PinTimerScheduler, a
 * request timeout goes to PinRetryScheduler, and anything else goes to PinErrorReporter.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.log
import io.ktor.client.statement.readText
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
            // A ResponseException with any status other than 429 falls through to the else branch.
            error is ResponseException && error.response.status.value == 429 -> {
                // Rate limited: log the body's pollInterval if positive, else the default delay
                val body = error.response.readText()
                // Any exception while parsing, such as malformed JSON, gives null here, so the
                // fallback below applies instead of the exception propagating.
                val parsed = try { NetworkConfig.moshi.adapter(RateLimitResponse::class.java).fromJson(body) } catch (e: Exception) { null }
                // For example, a pollInterval of 5 gives a delay of 5, while 0, a negative value
                // or a missing field falls back to retryDelay.
                val delay = parsed?.pollInterval?.takeIf { it > 0 }
                    ?: authenticator.retryDelay
                log(authenticator.TAG, "fetchPin: rate_limited: delay=$delay")
                withContext(Dispatchers.Main) { RemotePinAuthenticator.PinTimerScheduler(authenticator)() }
            }
            error is HttpRequestTimeoutException -> {
                log(authenticator.TAG, "fetchPin: timeout: delay=${authenticator.retryDelay}")
                withContext(Dispatchers.Main) { RemotePinAuthenticator.PinRetryScheduler(authenticator)() }
            }
            else -> {
                // Any other error is reported on the main thread.
                log(authenticator.TAG, "fetchPin: error: error=$error")
                withContext(Dispatchers.Main) {
                    RemotePinAuthenticator.PinErrorReporter(authenticator, error)()
                }
            }
        }
    }
}
