/*
 * Reports that the token was not found, passing the error to the callback.
 */
package com.lanrivik.android.dvr

internal fun deliverTokenNotFound(
  callback: (VerifyPinResponse, Throwable?) -> Unit,
  error: Throwable
) {
  callback(VerifyPinResponse(ResponseCode.TokenNotFound), error)
}
