/*
 * Reports a rate-limit outcome, passing the optional limit details and the error to the callback.
 */
package com.lanrivik.android.dvr

internal fun deliverRateLimit(
  callback: (VerifyPinResponse, Throwable?) -> Unit,
  rateLimited: RateLimitResponse?,
  error: Throwable
) {
  callback(VerifyPinResponse(ResponseCode.RateLimit, rateLimit = rateLimited), error)
}
