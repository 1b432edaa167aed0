/*
 * Swallows a failure; it only hops to the main dispatcher before returning.
 */
package com.lanrivik.android.dvr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IgnoreGroupWatchedFailure(e: Throwable) {
    // Ignore
    withContext(Dispatchers.Main) { }
}
