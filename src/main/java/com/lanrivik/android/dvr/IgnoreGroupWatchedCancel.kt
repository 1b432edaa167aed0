/*
 * Accepts a throwable and discards it, since the body is empty.
 */
package com.lanrivik.android.dvr

internal fun IgnoreGroupWatchedCancel(e: Throwable) {}
