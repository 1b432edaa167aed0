/*
 * Reports a failure by calling the callback with a null response and the error.
 */
package com.lanrivik.android.hdhr

inline fun <Response, Error : Throwable?> failureCallback(
    callback: (Response?, Error?) -> Unit, e: Error
) =
    callback(null, e)
