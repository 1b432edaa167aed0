/*
 * Enumerates outcomes, each paired with an HTTP status code.
 */
package com.lanrivik.android.dvr

enum class ResponseCode(val statusCode: Int) {
    TokenNotFound(404),
    CodeNotReady(401),
    CodeReady(200),
    RateLimit(429),
    Error(500)
}
