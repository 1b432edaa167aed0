/*
 * Reports a failed poll to callback as an Error response plus the throwable.
 */
package com.lanrivik.android.dvr

internal fun PollErrorNotifier(
    callback: (VerifyPinResponse, Throwable?) -> Unit,
    throwable: Throwable
) {
    callback(VerifyPinResponse(ResponseCode.Error), throwable)
}
