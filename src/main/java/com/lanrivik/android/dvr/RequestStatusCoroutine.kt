/*
 * Parses a DVR status JSON body into a Status object off the main thread, using Moshi or Gson as
 * the flag selects. The result, which may be null, is then passed to the callback on the main
 * thread.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logMessage
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

suspend fun requestStatusCoroutine(
    channel: ByteReadChannel,
    shouldUseMoshi: Boolean,
    response: HttpResponse,
    callback: (Status?) -> Unit
) {
    // Reading the channel blocks, so it runs on IO; the block's value is the parsed Status or
    // null.
    val statusResponse = withContext(Dispatchers.IO) {
        val inputReader = channel.toInputStream()
        if (shouldUseMoshi) {
            // Moshi's fromJson returns null when the body is a JSON null literal.
            NetworkConfig.moshi.adapter(Status::class.java).fromJson(inputReader.source().buffer())
        } else {
            // The charset is whatever response.charset() gives, or UTF-8 when that is null. The buffer
            // is 131072 bytes.
            Gson().fromJson(
                channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
                Status::class.java
            )
        }
    }

    // The callback always runs on Main, whether parsing produced a Status or null.
    withContext(Dispatchers.Main) {
        if (statusResponse == null) {
            logMessage(DvrDiscovery.logTag, "Status error: $statusResponse")
        }
        callback(statusResponse)
    }
}
