/*
 * Takes a failure's throwable and returns at once without using it.
 */
package com.lanrivik.android.dvr

internal fun FailureContinuation(e: Throwable) {
    return
}
