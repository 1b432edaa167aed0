/*
 * Reports a code-not-ready outcome, passing the optional parsed body and the error to the
 * callback.
 */
package com.lanrivik.android.dvr

internal fun deliverCodeNotReady(
  callback: (VerifyPinResponse, Throwable?) -> Unit,
  response: VerifyPinCodeNotReadyResponse?,
  error: Throwable
) {
  callback(VerifyPinResponse(ResponseCode.CodeNotReady, codeNotReady = response), error)
}
