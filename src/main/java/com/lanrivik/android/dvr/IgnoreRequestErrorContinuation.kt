package com.lanrivik.android.dvr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Receives any failure from building, sending or receiving the stop-playback request.
 */
internal suspend fun IgnoreRequestErrorContinuation(e: Throwable) = withContext(Dispatchers.Main) {
    // the error is not handled
}
