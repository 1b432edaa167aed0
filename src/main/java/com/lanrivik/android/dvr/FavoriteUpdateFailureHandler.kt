/*
 * Takes a failure, recording and callback; handle() neither touches the recording nor invokes the
 * callback.
 */
package com.lanrivik.android.dvr

class FavoriteUpdateFailureHandler(
    private val e: Throwable,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    fun handle() {
        // Failures are ignored.
    }
}
