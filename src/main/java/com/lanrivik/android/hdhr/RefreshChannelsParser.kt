/*
 * Parses a channel-list body on Dispatchers.IO, then applies it to the device on the main thread
 * through ApplyRefreshedChannels. A parse exception propagates and leaves the device unchanged.
 */
package com.lanrivik.android.hdhr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshChannelsParser(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val device: Device,
    private val callback: (() -> Unit)?,
) {
    suspend fun run() {
        val json = withContext(Dispatchers.IO) {
            ParseChannelsJson(channel, moshi, response).parse()
        }

        ApplyRefreshedChannels(json, device, callback).apply()
    }
}
