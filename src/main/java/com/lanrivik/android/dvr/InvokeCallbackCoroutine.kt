/*
 * Runs the optional callback if one was given, and does nothing when it is null.
 */
package com.lanrivik.android.dvr

class InvokeCallbackCoroutine(private val e: Throwable, private val client: Client, private val callback: (() -> Unit)?) {
    suspend fun invoke() {
        callback?.also { it() }
        return
    }
}
