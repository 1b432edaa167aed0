/*
 * Invoked for otherwise unhandled body-reading failures; its invoke runs no code.
 */
package com.lanrivik.android.dvr

internal class EmptyThrowableHandler(
    private val e: Throwable,
    private val recording: Recording,
    private val callback: () -> Unit
) {
    suspend operator fun invoke() {
    }
}
