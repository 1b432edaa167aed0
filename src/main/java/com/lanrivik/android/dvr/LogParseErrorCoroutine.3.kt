package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun RemotePinAuthenticator.logParseErrorCoroutine(
    method: String, url: String, error: JsonDataException?) {
    // Always logged. errorCallback runs only for a non-null error, on an IO thread.
    logError("HTTP", "parse error during $method $url", error)

    if (error != null) {
        CoroutineScope(Dispatchers.IO).launch {
            errorCallback(error)
        }
    }
}
