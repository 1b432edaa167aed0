/*
 * Hands a parsed result to the callback with no error.
 */
package com.lanrivik.android.hdhr

fun InvokeCallbackCoroutine(callback: (Any?, Throwable?) -> Unit, json: Any?) {
    callback.invoke(json, null)
}
