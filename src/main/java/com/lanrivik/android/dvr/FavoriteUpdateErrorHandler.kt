/*
 * Catch-all target for update failures; handle() neither changes the recording nor runs the
 * callback.
 */
package com.lanrivik.android.dvr

class FavoriteUpdateErrorHandler(
    private val e: Throwable,
    private val recording: Recording,
    private val callback: (() -> Unit)?
) {
    fun handle() {
        // Failures are ignored.
    }
}
