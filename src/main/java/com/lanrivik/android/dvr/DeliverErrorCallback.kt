package com.lanrivik.android.dvr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Routes a non-null error; otherwise delivers a CodeReady result without a body. */
internal class DeliverErrorCallback(
    private val e: Throwable?,
    private val callback: (VerifyPinResponse, Throwable?) -> Unit
) {
    operator fun invoke() {
        // A non-null error is handled asynchronously on Default. A null error immediately gives
        // CodeReady with no body, on the caller's thread.
        if (e != null) {
            CoroutineScope(Dispatchers.Default).launch { PollResponseHandler(e, callback) }
        } else {
            callback(VerifyPinResponse(responseCode = ResponseCode.CodeReady, codeReady = null), e)
        }
    }
}
