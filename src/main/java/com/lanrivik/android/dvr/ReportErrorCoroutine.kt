/*
 * Passes a non-null error to errorCallback in a new coroutine on the IO dispatcher. A null error
 * is ignored.
 */
package com.lanrivik.android.dvr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun RemotePinAuthenticator.reportErrorCoroutine(e: Throwable?) {
    if (e != null) {
        CoroutineScope(Dispatchers.IO).launch {
            errorCallback(e)
        }
    }
}
