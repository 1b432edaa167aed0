/*
 * Accepts a failure with its group and callback; invoking it does nothing.
 */
package com.lanrivik.android.dvr

class UnusedErrorHandler(
    private val e: Throwable,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() = Unit
}
