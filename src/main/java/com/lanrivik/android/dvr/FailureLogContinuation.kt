/*
 * Called for any other exception in playback requests; returns without using it.
 */
package com.lanrivik.android.dvr

internal fun FailureLogContinuation(e: Throwable) {
    return
}
