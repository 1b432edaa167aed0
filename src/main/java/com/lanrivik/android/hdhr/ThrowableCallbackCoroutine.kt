/*
 * Reports a failure to the callback with a null result.
 */
package com.lanrivik.android.hdhr

fun ThrowableCallbackCoroutine(callback: (Any?, Throwable?) -> Unit, e: Throwable) {
    callback.invoke(null, e)
}
