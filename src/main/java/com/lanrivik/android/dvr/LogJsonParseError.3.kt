package com.lanrivik.android.dvr

import com.squareup.moshi.JsonDataException
import com.lanrivik.android.util.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Logs a Moshi parse error from the verify-pin endpoint and routes it.
 */
internal class LogJsonParseError(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException?,
    private val callback: (VerifyPinResponse, Throwable?) -> Unit
) {
    operator fun invoke() {
        "HTTP".logError("parse error during $verb $uri", e)
        // A non-null error is handled on a new Default-scope coroutine, so invoke returns before
        // handling finishes. A null error calls the callback synchronously with CodeReady and no
        // body.
        if (e != null) {
            CoroutineScope(Dispatchers.Default).launch { PollResponseHandler(e, callback)() }
        } else {
            callback(VerifyPinResponse(responseCode = ResponseCode.CodeReady, codeReady = null), e)
        }
    }
}
