package com.lanrivik.android.dvr

/**
 * Handles any other failure from receiving or parsing; the callback never runs.
 */
class DiscardRequestError(
    private val error: Throwable,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {

    fun invokeSuspend() {
        // Other failures while reading the response are ignored.
    }

    /**
     * @see DiscardRequestError.invokeSuspend
     */
    fun create(): DiscardRequestError = DiscardRequestError(error, recording, callback)
}
