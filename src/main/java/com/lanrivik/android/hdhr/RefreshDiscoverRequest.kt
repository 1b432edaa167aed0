package com.lanrivik.android.hdhr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the discover response: reads the body, parses and applies it, and reports parse
 * errors and other failures on the main dispatcher.
 */
suspend fun refreshDiscoverRequest(
    moshi: Boolean,
    verb: String,
    path: String,
    response: HttpResponse,
    device: Device,
    callback: (() -> Unit)?,
) {
    // This is received before the try, so a failure here escapes the handlers below.
    val content: io.ktor.utils.io.ByteReadChannel = response.call.receive()
    try {
        withContext(Dispatchers.Default) {
            fetchDeviceStatus(content, moshi, response, device, callback)
        }
    } catch (e: JsonDataException) {
        // Error handlers switch to Main, like the success path, before touching the callback.
        withContext(Dispatchers.Main) { reportJsonDataError(verb, path, e, device, callback) }
    } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) { reportJsonParseError(e, device, callback) }
    } catch (e: Throwable) {
        // This catch must stay last, or it would swallow the two specific parse exceptions above.
        withContext(Dispatchers.Main) { reportRequestFailure(e, device, callback) }
    }
}
