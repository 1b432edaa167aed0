/*
 * Handles Moshi parse failures for rule requests by logging the HTTP verb and URI plus a
 * client-tagged message, then invoking the callback so the request flow completes; rule creation
 * reports a null rule. The verify-pin variant either hands a non-null error to PollResponseHandler
 * on a background coroutine or answers with CodeReady directly.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException
import com.lanrivik.android.util.logMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun logJsonParseError(
    verb: String,
    uri: String,
    e: JsonDataException,
    client: Client,
    callback: (() -> Unit)?
) {
    logException("HTTP", "parse error during $verb $uri", e)
    logError(client.tag, "Rules error: $e")

    callback?.invoke()
}

class LogJsonParseError(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val client: Client,
    private val callback: ((Rule?) -> Unit)?
) {

    suspend fun run() {
        logError(
            "HTTP",
            "parse error during $verb $uri",
            e
        )

        logMessage(
            client.tag,
            "Rule create error: $e"
        )

        callback?.invoke(null)
    }
}

/**
 * Logs a Moshi parse error from the verify-pin endpoint and routes it.
 */
internal class VerifyPinJsonParseError(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException?,
    private val callback: (VerifyPinResponse, Throwable?) -> Unit
) {
    operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", e)
        if (e != null) {
            CoroutineScope(Dispatchers.Default).launch { PollResponseHandler(e, callback) }
        } else {
            // With no exception there is nothing to inspect, so the caller gets a CodeReady
            // response with a null codeReady and a null error.
            callback(VerifyPinResponse(responseCode = ResponseCode.CodeReady, codeReady = null), e)
        }
    }
}
