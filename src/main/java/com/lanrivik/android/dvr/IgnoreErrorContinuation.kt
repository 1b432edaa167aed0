package com.lanrivik.android.dvr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Receives any response-stage failure other than the two JSON parse exceptions.
 */
internal suspend fun IgnoreErrorContinuation(e: Throwable) = withContext(Dispatchers.Main) {
    // the error is not handled
}
