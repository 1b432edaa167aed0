/*
 * Wraps an optional parsed body into a VerifyPinResponse marked ResponseCode.CodeReady and passes
 * it to the callback with a null error.
 */
package com.lanrivik.android.dvr

/** Delivers a CodeReady result to the callback. */
internal class DeliverCodeReadyCallback(
    private val json: VerifyPinCodeReadyResponse?,
    private val callback: (VerifyPinResponse, Throwable?) -> Unit
) {
    operator fun invoke() {
        callback.invoke(
            VerifyPinResponse(
                responseCode = ResponseCode.CodeReady,
                codeReady = json
            ),
            null
        )
    }
}
