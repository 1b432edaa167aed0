/*
 * Holds a request error with its recording and callback but ignores them; create builds an
 * identical copy.
 */
package com.lanrivik.android.dvr

class DiscardFailure(
    private val error: Throwable,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {

    fun invokeSuspend() {
        // Request failures are ignored.
    }

    /**
     * @see DiscardFailure.invokeSuspend
     */
    fun create(): DiscardFailure = DiscardFailure(error, recording, callback)
}
