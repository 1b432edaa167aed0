/*
 * Accepts a channel failure and discards it after a brief switch to Main.
 */
package com.lanrivik.android.dvr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ignoreChannelError(
    @Suppress("UNUSED_PARAMETER") e: Throwable
) {
    withContext(Dispatchers.Main) { }
}
