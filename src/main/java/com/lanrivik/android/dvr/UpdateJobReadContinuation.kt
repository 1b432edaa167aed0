/*
 * Parses a job from the response body on the IO dispatcher, then stores it on the main thread.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateJobRead(channel: ByteReadChannel, useMoshi: Boolean, response: HttpResponse, client: Client, callback: (() -> Unit)?) {
    val j = withContext(Dispatchers.IO) {
        // Any parser exception propagates to the caller, so storing and the callback are skipped.
        JobParser(channel, useMoshi, response)()
    }

    withContext(Dispatchers.Main) {
        updateJobStore(j, client, callback)
    }
}
