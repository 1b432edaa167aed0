package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import network.http.client.response.ApiResponse
import okio.buffer
import okio.source

/**
 * Returns null when the body is a JSON null.
 */
internal fun parseJsonMap(channel: ByteReadChannel, moshi: Boolean, response: ApiResponse): Map<*, *>? {
    val stream = channel.toInputStream()
    return if (moshi) {
        NetworkConfig.moshi.adapter(Map::class.java).fromJson(stream.source().buffer())
    } else {
        // UTF-8 is used when the response names no charset; the reader buffers 131072 bytes, that
        // is 128 KiB.
        Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Map::class.java)
    }
}
