/*
 * Receives a failed request's error, group and callback; invoking it performs no action.
 */
package com.lanrivik.android.dvr

internal class HandleRequestFailure(private val e: Throwable, private val group: Group, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        // do nothing
    }
}
