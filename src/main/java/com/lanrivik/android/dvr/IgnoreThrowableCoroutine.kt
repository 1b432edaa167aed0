/*
 * Accepts a throwable and discards it, so the call returns at once.
 */
package com.lanrivik.android.dvr

internal suspend fun ignoreThrowable(
    @Suppress("UNUSED_PARAMETER") e: Throwable
) {}
