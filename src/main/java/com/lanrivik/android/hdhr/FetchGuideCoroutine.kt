/*
 * Parses the guide stream on the IO dispatcher, then switches to Main to store the stations and
 * run the callback, keeping parsing off the main thread.
 */
package com.lanrivik.android.hdhr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun receiveGuide(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse, callback: (() -> Unit)?) {
    val json = withContext(Dispatchers.IO) {
        parseGuide(channel, moshi, response)
    }
    withContext(Dispatchers.Main) {
        applyGuide(json, callback)
    }
}
