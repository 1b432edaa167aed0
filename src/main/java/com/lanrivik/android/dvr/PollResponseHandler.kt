package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.ResponseException
import io.ktor.client.statement.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reports a failed poll to the callback on the main thread, reading the error body for 401 and 429 first.
internal suspend fun PollResponseHandler(
        throwable: Throwable,
        callback: (VerifyPinResponse, Throwable?) -> Unit
) {
    // A throwable that is not a ResponseException yields null here and goes to the else branch.
    when ((throwable as? ResponseException)?.response?.status?.value) {
        // A 404 is handled as a retry without reading the response body.
        404 -> withContext(Dispatchers.Main) {
            deliverTokenNotFound(
                    callback,
                    throwable)
        }
        401 -> {
            // The body is read before switching to Main, so the network read stays off the main
            // thread.
            // fromJson can return null, so the continuation receives a nullable response.
            val response = readErrorBody(throwable, VerifyPinCodeNotReadyResponse::class.java).getOrElse {
                withContext(Dispatchers.Main) {
                    PollErrorNotifier(
                            callback,
                            throwable)
                }
                return
            }
            withContext(Dispatchers.Main) {
                deliverCodeNotReady(
                        callback,
                        response,
                        throwable)
            }
        }
        429 -> {
            val response = readErrorBody(throwable, RateLimitResponse::class.java).getOrElse {
                withContext(Dispatchers.Main) {
                    PollErrorNotifier(
                            callback,
                            throwable)
                }
                return
            }
            withContext(Dispatchers.Main) {
                deliverRateLimit(
                        callback,
                        response,
                        throwable)
            }
        }
        else -> withContext(Dispatchers.Main) {
            PollErrorNotifier(
                    callback,
                    throwable)
        }
    }
}

// Reads the error body and parses it as type; a body that can't be read or parsed is a failure.
private suspend fun <T> readErrorBody(throwable: ResponseException, type: Class<T>): Result<T?> = try {
    Result.success(NetworkConfig.moshi.adapter(type).fromJson(throwable.response.readText()))
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}
