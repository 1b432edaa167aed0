package com.lanrivik.android.dvr

/**
 * Pairs a ResponseCode with its matching optional payload; payloads that do not apply stay null.
 */
data class VerifyPinResponse(
    val responseCode: ResponseCode,
    val codeNotReady: VerifyPinCodeNotReadyResponse? = null,
    val codeReady: VerifyPinCodeReadyResponse? = null,
    val rateLimit: RateLimitResponse? = null
)
