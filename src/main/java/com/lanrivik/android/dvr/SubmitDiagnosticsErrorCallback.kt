package com.lanrivik.android.dvr

import kotlinx.coroutines.CoroutineScope

// Reports a failed request to the callback.
internal class SubmitDiagnosticsErrorCallback(
    private val e: Throwable,
    private val callback: ((Any?, Throwable?) -> Unit)?
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A failure always arrives with a null result. With no callback, the error is dropped.
        callback?.invoke(null, e)
    }
}
