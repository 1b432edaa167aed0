/*
 * Takes an error, a recording and a callback; invoking it runs no code.
 */
package com.lanrivik.android.dvr

internal class EmptyErrorHandler(
    private val e: Throwable,
    private val recording: Recording,
    private val callback: () -> Unit
) {
    suspend operator fun invoke() {
    }
}
