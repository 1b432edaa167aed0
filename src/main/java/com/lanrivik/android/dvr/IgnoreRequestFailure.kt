/*
 * Holds a request failure with its group and callback; invoking it does nothing.
 */
package com.lanrivik.android.dvr

internal class IgnoreRequestFailure(private val e: Throwable, private val group: Group, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        // ignore
    }
}
