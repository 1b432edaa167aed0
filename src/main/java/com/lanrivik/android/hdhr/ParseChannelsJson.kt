/*
 * Decodes a channel-array JSON body from a ktor byte channel, with the shared Moshi adapter when
 * moshi is set and with Gson otherwise. The reads block, so RefreshChannelsParser calls parse on
 * Dispatchers.IO.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import okio.buffer
import okio.source

internal class ParseChannelsJson(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
) {

    fun parse(): Array<Channel>? {
        val stream = channel.toInputStream()
        return if (moshi) {
            NetworkConfig.moshi.adapter(Array<Channel>::class.java).fromJson(stream.source().buffer())
        } else {
            // Uses the response charset, or UTF-8 when none is given, and reads through a
            // 131072-byte (128 KiB) buffer.
            Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Array<Channel>::class.java)
        }
    }
}
