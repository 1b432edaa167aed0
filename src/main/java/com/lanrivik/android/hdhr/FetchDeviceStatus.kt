package com.lanrivik.android.hdhr

import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parses the response body on [Dispatchers.IO], then switches to [Dispatchers.Main] to apply
 * the parsed data to [device].
 */
suspend fun fetchDeviceStatus(
    content: io.ktor.utils.io.ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse,
    device: Device,
    callback: (() -> Unit)?,
) {
    // Parsing does blocking reads on the stream, so it runs on IO. Parse exceptions propagate to
    // the caller.
    val status =
        withContext(Dispatchers.IO) {
            parseDeviceStatusJson(content, moshi, response)
        }
    // Device setters and the callback run on Main.
    withContext(Dispatchers.Main) {
        applyDeviceStatus(status, device, callback)
    }
}
