/*
 * Hands a stored throwable to the optional callback as a failure, with a null result.
 */
package com.lanrivik.android.dvr

class FailureCallbackCoroutine(private val e: Throwable,
                               private val callback: ((String?, Throwable?) -> Unit)?) {

    operator fun invoke() {
        callback?.invoke(null, e)
    }
}
