/*
 * Turns a poll outcome into a callback. An error is handed to PollResponseHandler on a new IO
 * coroutine, and no error reports CodeReady.
 */
package com.lanrivik.android.dvr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun deliverPollResult(
  error: Throwable?,
  callback: (VerifyPinResponse, Throwable?) -> Unit
) {
  if (error != null) {
    CoroutineScope(Dispatchers.IO).launch {
      PollResponseHandler(error, callback)
    }
  } else {
    callback(VerifyPinResponse(ResponseCode.CodeReady, null, null), error)
  }
}
